/*
 * Launches paged loads of a video list for a fragment and decides when the next page may be
 * requested.
 */
package tv.danmaku.bili.fragments.videolist;

import android.support.v4.app.Fragment;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderLauncher;

public abstract class VideoListLoaderLauncher 
	extends AbsPagedDataLoaderLauncher<VideoListLoaderContext> {
	
	private final static String TAG = VideoListLoaderLauncher.class.getSimpleName();
	
	public interface LauncherListener
			extends AbsDataLoaderLauncher.BaseLauncherListener<VideoListLoaderContext> {
		
	}
	
	public VideoListLoaderLauncher(Fragment fragment,
			AbsDataLoaderLauncher.BaseLauncherListener<VideoListLoaderContext> listener, int loaderId) {
		super(fragment, listener, loaderId);
	}
	
	/**
	 * Starts the next page only when more pages remain, the last load did not fail and no load is
	 * running. It returns whether it started one, so repeated calls while a load is running do
	 * nothing.
	 */
	public final boolean tryLoadNextPage() {
		if (hasMorePage()	&& !isError() && !isBusy()) {
			if (getEnableVerbose()) {
				DebugLog.v(TAG, "time to load next page");
			}
			
			startLoadNextPage();
			return true;
		}
		return false;
	}
	
}
