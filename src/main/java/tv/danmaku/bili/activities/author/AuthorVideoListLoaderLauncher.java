/*
 * Creates the page loaders for an author's video list. For each requested page it builds an
 * AuthorVideoListApiLoader with the stored author id and a fixed page size of 20, and turns off
 * the loader's preference for cache over remote data.
 */
package tv.danmaku.bili.activities.author;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class AuthorVideoListLoaderLauncher extends VideoListLoaderLauncher {
	private static final String TAG = AuthorVideoListLoaderLauncher.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;

	private static final int     DEFAULT_PAGE_SIZE = 20;
	private int mMid;
	public AuthorVideoListLoaderLauncher(Fragment fragment, LauncherListener listener, int startId, int mid) {
		super(fragment, listener, startId);
		mMid = mid;
	}

	@Override
	protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle args, Object key, int startPage) {
		// Pages are numbered from 1; a startPage of 0 or below fails the assertion.
		Assure.checkTrue(startPage >= 1);
		AuthorVideoListApiLoader loader = new AuthorVideoListApiLoader(context, args, key, startPage, DEFAULT_PAGE_SIZE, mMid);
		// Fetches from the remote side rather than preferring cache; the API loader opens no
		// storage in any case.
		loader.setDoesPreferCacheToRemote(false);
		return loader;
	}

	@Override
	protected boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}

}
