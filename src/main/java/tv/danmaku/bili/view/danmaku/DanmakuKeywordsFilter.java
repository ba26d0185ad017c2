/*
 * Decides whether a comment's text should be hidden by testing it against keywords read once, one
 * per line, from a block-list file when the filter is built. blockThis then does a case-sensitive
 * substring match against them.
 */
package tv.danmaku.bili.view.danmaku;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.danmaku.bili.activities.danmakufilter.BlockListStorageUtils;
import tv.danmaku.org.apache.commons.io.FileUtils;

public class DanmakuKeywordsFilter {

    /**
     * Stays null if the file is missing or could not be read, and then nothing is blocked.
     */
    private List<String> mKeywordsList;
    private File mKeywordsFile;

    public DanmakuKeywordsFilter(Context context) {
        initKeywords(context);

    }

    private void initKeywords(Context context) {

        mKeywordsFile = BlockListStorageUtils.getKeywordsListFile(context);
        if (mKeywordsFile != null && mKeywordsFile.exists()) {
            try {
                mKeywordsList = FileUtils.readLines(mKeywordsFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean blockThis(String commentContent) {
        boolean result = false;

        if (mKeywordsList == null || mKeywordsList.isEmpty()) {
            return result;
        }

        // Stops at the first hit. Keywords are not trimmed, so "spam" blocks "nospam!" but "spam "
        // needs the trailing space.
        for (String keyword : mKeywordsList) {
            // a blank line of the list is no keyword (every comment contains "")
            if (keyword.trim().length() > 0 && commentContent.contains(keyword)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
