/*
 * Starts the topic season list loader from a fragment or an activity and hands results to a
 * LauncherListener. Both constructors store the spid and name, which onCreateLoader passes to each
 * new TopicSeasonListApiLoader along with the configuration and cookie it receives.
 */
package tv.danmaku.bili.activities.topic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;

public class TopicSeasonListLoaderLauncher extends
		AbsDataLoaderLauncher<TopicSeasonListLoaderContext> {

	private static final String TAG = TopicSeasonListLoaderLauncher.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;
	
	/**
	 * Adds no methods; it fixes the base listener to this context type.
	 */
	public interface LauncherListener extends AbsDataLoaderLauncher.BaseLauncherListener<TopicSeasonListLoaderContext> {
		
	}
	
	private int mSpid;
	private String mSpName;
	
	public TopicSeasonListLoaderLauncher(Fragment fragment, LauncherListener listener, int loaderId, int spid, String spName) {
		super(fragment, listener, loaderId);
		mSpid = spid;
		mSpName = spName;
	}
	
	public TopicSeasonListLoaderLauncher(FragmentActivity activity, LauncherListener listener, int loaderId, int spid, String spName) {
		super(activity, listener, loaderId);
		mSpid = spid;
		mSpName = spName;
	}

	@Override
	public Loader<TopicSeasonListLoaderContext> onCreateLoader(Context context,
			int id, Bundle configuration, Object cookie) {
		// A spid of 0 makes the loader key its cache and request by mSpName.
		return new TopicSeasonListApiLoader(context, configuration, cookie, mSpid, mSpName);
	}

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}

}
