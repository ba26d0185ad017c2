/*
 * Reuses the favorite list screen but swaps in a loader launcher that pages through the list API
 * loader.
 */
package tv.danmaku.bili.activities.splist;

import android.os.Bundle;

import tv.danmaku.bili.activities.favoritelist.FavoriteListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class SpListFragment extends FavoriteListFragment {
	public static FavoriteListFragment newInstance() {
		// It returns the same SpListFragment as newInstance_2, typed as the base class.
		return newInstance_2();
	}
	
	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle savedInstanceState, VideoListLoaderLauncher.LauncherListener scrollLauncherListener, int loaderId) {
		// The scroll listener is wrapped in the base fragment's listener before it is given to the
		// launcher.
		return new SpListLoaderLauncher(this, new FavoriteListFragment.VideoListLoaderLauncherListener(scrollLauncherListener), loaderId);
	}

	public static SpListFragment newInstance_2() {
		SpListFragment fragment = new SpListFragment();
		return fragment;
	}
	
}
