/*
 * Creates the paged loaders for the favorite list for the VideoListLoaderLauncher base: one
 * FavoriteListApiLoader per page, with a fixed page size of 20.
 */
package tv.danmaku.bili.activities.favoritelist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class FavoriteListLoaderLauncher extends VideoListLoaderLauncher {
    private static final String TAG = FavoriteListLoaderLauncher.class.getSimpleName();

    private static final boolean ENABLE_VERBOSE = false;
    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    private static final int DEFAULT_PAGE_SIZE = 20;

    public FavoriteListLoaderLauncher(FavoriteListFragment fragment, LauncherListener listener, int loaderInitialId) {
        super(fragment, listener, loaderInitialId);
    }

    @Override
    protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle arguments, Object tag, int page) {
        // Pages are 1-based; page 1 with the default size produces cache key "1-20" in the loader.
        Assure.checkTrue(page >= 1);
        Loader<VideoListLoaderContext> loader = new FavoriteListApiLoader(context, arguments, tag, page, DEFAULT_PAGE_SIZE);
        
        ((FavoriteListApiLoader) loader).setDoesPreferCacheToRemote(false);
        return loader;
    }

}
