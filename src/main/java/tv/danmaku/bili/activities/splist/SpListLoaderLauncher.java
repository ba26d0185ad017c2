/*
 * Creates the paged loaders for the list screen, each fetching pages of a fixed size of 20.
 */
package tv.danmaku.bili.activities.splist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class SpListLoaderLauncher extends VideoListLoaderLauncher {
	private static final String TAG = SpListLoaderLauncher.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;
	private static final int DEFAULT_PAGE_SIZE = 20;

	public SpListLoaderLauncher(SpListFragment fragment,
			VideoListLoaderLauncher.LauncherListener listener, int loaderId) {
		super(fragment, listener, loaderId);
	}
	
	@Override
	protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle args, Object tag, int page) {
		// Pages are 1-based; a page below 1 fails this check before any loader is built.
		Assure.checkTrue(page >= 1);
		SpListApiLoader l = new SpListApiLoader(context, args, tag, page, DEFAULT_PAGE_SIZE);
		// The loader is told not to prefer cached data over a remote fetch.
		l.setDoesPreferCacheToRemote(false);
		return l;
	}

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
	
}
