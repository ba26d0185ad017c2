/*
 * Creates the loader for the keyword block list and hands the loaded context's paging flag to the
 * base launcher. For each requested page, onCreatePagedLoader resolves the keyword list file and
 * builds a WordsBlockListFileLoader with a fixed page size of 20. onSucceededToLoadData copies
 * mHasMorePage into the launcher before the base class handles the success.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import java.io.File;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class WordsBlockListLoaderLauncher extends VideoListLoaderLauncher {
    private static final String TAG = WordsBlockListLoaderLauncher.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    private static final int DEFAULT_PAGE_SIZE = 20;
    
    public WordsBlockListLoaderLauncher(WordsBlockListFragment fragment, LauncherListener listener,
            int loaderId) {
        super(fragment, listener, loaderId);
    }
    
    @Override
    protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id,
            Bundle args, Object arg, int page) {
        // Pages count from 1; a lower page number fails the assertion.
        Assure.checkTrue(page >= 1);
        
        File file = BlockListStorageUtils.getKeywordsListFile(context);
        return new WordsBlockListFileLoader(context, args, arg, page,
                DEFAULT_PAGE_SIZE, file.getAbsolutePath());
    }

    @Override
    protected void onSucceededToLoadData(Context context, VideoListLoaderContext loaderInfo) {
        // The flag is stored first, so it is already current when the base success handling runs.
        setHasMorePage(loaderInfo.mHasMorePage);
        super.onSucceededToLoadData(context, loaderInfo);
    }

    @Override
    public void onLoaderReset(Loader<VideoListLoaderContext> loader) {
        super.onLoaderReset(loader);
    }

    @Override
    protected boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
