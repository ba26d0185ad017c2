/*
 * Drives paged loading of the live-room list for a LiveListFragment. Each page gets a fresh
 * LiveOnlineListApiLoader from onCreatePagedLoader, and tryLoadNextPage decides whether another
 * page may start, using the paging state (more pages, error, busy) kept by the base launcher.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderLauncher;

public class LiveListLoaderLauncher extends
        AbsPagedDataLoaderLauncher<LiveListLoaderContext> {
    private static final String TAG = VideoListLoaderLauncher.class
            .getSimpleName();
    private static final boolean ENABLE_VERBOSE = true;

    public static interface LauncherListener extends
            AbsDataLoaderLauncher.BaseLauncherListener<LiveListLoaderContext> {

    }

    public LiveListLoaderLauncher(LiveListFragment fragment,
            LauncherListener listener, int loaderId) {
        super(fragment, listener, loaderId);
    }

    /**
     * Starts the next page only when the base class reports more pages, no error and no load in
     * flight. It returns true exactly when startLoadNextPage was called, so a caller can tell a
     * skipped request from a started one.
     */
    public final boolean tryLoadNextPage(Bundle args) {
        boolean start = false;
        if (hasMorePage() && (!isError())) {
            if (!isBusy()) {
                if (getEnableVerbose()) {
                    DebugLog.v(TAG, "time to load next page");
                }
                startLoadNextPage(args);
                start = true;
            }
        }
        return start;
    }

    @Override
    protected Loader<LiveListLoaderContext> onCreatePagedLoader(Context context,
            int id, Bundle args, Object extra, int page_number) {

        // Pages are numbered from 1, so page 0 or a negative page fails this assertion before any
        // loader is built.
        Assure.checkTrue(page_number >= 1);

        LiveOnlineListApiLoader loader = new LiveOnlineListApiLoader(context,
                args, extra, page_number);
        loader.setDoesPreferCacheToRemote(false);
        return loader;
    }

    @Override
    protected boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
