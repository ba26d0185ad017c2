/*
 * Reads a keyword block list from a text file on a background thread and wraps its non-empty lines
 * as entries in a VideoListLoaderContext. loadInBackground marks the context as needing abort
 * first, so every early exit (no context, no path, no file, invalid result, IOException) reports
 * failure, and only a valid read switches it to succeeded. readWordsBlockList turns each non-empty
 * line into one entry whose title is the line, and always reports no further data, so callers get
 * the whole file in one load.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.loaders.AbsDataLoader;
import tv.danmaku.org.apache.commons.io.FileUtils;

public class WordsBlockListFileLoader extends AbsDataLoader<VideoListLoaderContext> {
    private static final String TAG = WordsBlockListFileLoader.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    private String mFilePath;
    
    /**
     * The page and page size go into the loader context; the file path is kept apart and read
     * again on each load.
     */
    public WordsBlockListFileLoader(Context context, Bundle args, Object tag, int page,
            int pageSize, String filepath) {
        super(context, new VideoListLoaderContext(args, tag, page, pageSize));
        this.mFilePath = filepath;
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    @Override
    public VideoListLoaderContext loadInBackground() {
        VideoListLoaderContext loaderContext = getLoaderContext();
        Assure.checkNotNull(loaderContext);
        
        //最终状态一定要是OK或者FAIL之一!
        loaderContext.setNeedAbort();
        
        // Without a context or a path, or when the file is missing, the context goes back still in
        // the abort state set above.
        final Context context = getContext();
        if (context == null || mFilePath == null) {
            return loaderContext;
        }
        
        File file = new File(mFilePath);
        if (!file.exists()) {
            return loaderContext;
        }
        
        try {
            loaderContext.mData = readWordsBlockList(file, loaderContext.mPage,
                    loaderContext.mPageSize);
            // readWordsBlockList always sets mHasMoreData to false, so the paging layer is told
            // there is no next page.
            loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData; 

            // Only a result the context accepts as valid clears any earlier exception and switches
            // it to succeeded; otherwise it stays in the abort state.
            if (loaderContext.isValidResult()) {
                loaderContext.mException = null;
                loaderContext.setSucceeded();
                
                Assure.checkNotNull(loaderContext.mData);
                Assure.checkNotNull(loaderContext.mData.mList);
            } else {
                loaderContext.setNeedAbort();
            }
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            
            // The exception is kept on the context alongside the abort state, so whoever receives
            // the context can inspect the cause.
            loaderContext.mException = e;
            loaderContext.setNeedAbort();
        }
        
        return loaderContext;
    }
    
    private BiliVideoDataList readWordsBlockList(File file, int page, int pageSize) throws IOException {
        @SuppressWarnings("unchecked")
        List<String> list = FileUtils.readLines(file);
        BiliVideoDataList dataList = new BiliVideoDataList();
        dataList.mHasMoreData = false;
        
        // Only empty lines are skipped, and a line of spaces is kept: lines "spam", "", "ads" give
        // two entries titled spam and ads, in file order.
        for (String item : list) {
            if (!TextUtils.isEmpty(item)) {
                BiliVideoData data = new BiliVideoData();
                data.mTitle = item;
                dataList.mList.add(data);
            }
        }
        return dataList;
    }
}
