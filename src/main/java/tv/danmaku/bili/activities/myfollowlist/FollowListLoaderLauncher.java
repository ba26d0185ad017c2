/*
 * Creates the paged loaders for the follow list. Each page index becomes a FollowListApiLoader
 * that fetches DEFAULT_PAGE_SIZE entries, and the loader is told not to prefer cache to remote.
 */
package tv.danmaku.bili.activities.myfollowlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class FollowListLoaderLauncher extends VideoListLoaderLauncher {
    private static final String TAG = FollowListLoaderLauncher.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    /**
     * Number of entries requested per page; every page uses this size.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;

    public FollowListLoaderLauncher(FollowListListFragment fragment,
            LauncherListener launcherListener, int loaderId) {
        super(fragment, launcherListener, loaderId);
    }

    @Override
    protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context,
            int id, Bundle args, Object tag, int pageIndex) {
        // Pages are 1-based, so an index of 0 or below fails the assertion.
        Assure.checkTrue(pageIndex >= 1);
        FollowListApiLoader loader = new FollowListApiLoader(context, args, tag, pageIndex, DEFAULT_PAGE_SIZE);
        loader.setDoesPreferCacheToRemote(false);
        
        return loader;
    }

    @Override
    protected boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }
}
