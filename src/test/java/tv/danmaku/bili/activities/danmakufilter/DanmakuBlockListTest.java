package tv.danmaku.bili.activities.danmakufilter;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;

/** The block lists the block screen writes hide the matching danmaku of a video loaded from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DanmakuBlockListTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private List<String> loadTexts(Context context) throws Exception {
        PlayerParams params = PlayerStrategy.createParamsFromPreferences(context);
        params.mDanmakuBlockUserIds = BlockListStorageUtils.readUserIds(context);
        params.obtainResolveParams().mCid = "20001";
        DanmakuDocument doc = DanmakuDocument.loadDanmaku(context, params);
        List<String> texts = new ArrayList<String>();
        for (Collection<CommentItem> items : doc.mCommentStorage.values()) {
            for (CommentItem item : items) {
                texts.add(item.mText);
            }
        }
        return texts;
    }

    @Test
    public void blockedKeywordAndUserHideTheirDanmakuAndABlankLineBlocksNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a blank line in the keyword list, as a pasted list with an empty line leaves it
        FileUtils.writeLines(BlockListStorageUtils.getKeywordsListFile(context), Arrays.asList("", "  "));
        assertEquals(Arrays.asList("first!", "top comment", "bottom comment"), loadTexts(context));

        FileUtils.writeLines(BlockListStorageUtils.getKeywordsListFile(context), Arrays.asList("first", ""));
        // the user id list as the block screen saves it (the id of "bottom comment")
        FileUtils.writeLines(new File(BlockListStorageUtils.getKeywordsListFile(context).getParentFile(), "user_ids.txt"),
                Arrays.asList("1001"));
        DanmakuDocument.getCachedFileFromCid(context, "20001").delete();
        assertEquals(Arrays.asList("top comment"), loadTexts(context));
    }
}
