/*
 * Fragment without a view that owns the loader for the live room list, added once under a fixed
 * tag and driven by requests posted on an event bus. initFragment adds it only when no fragment
 * with that tag exists, and initLoader posts an init request that the subscribed onRequest hands
 * to the base class.
 */
package tv.danmaku.bili.activities.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public class LiveListLoaderFragment extends
		AppLoaderFragment<LiveListLoaderContext> {
	private static final String TAG = "LiveListLoaderFragment";

	private static final String TAG_DATA_LOADER = TAG + ".data_loader";

	/**
	 * A private request type, so the subscriber below receives only requests created in this
	 * class, such as the one from initLoader.
	 */
	private static class Request extends BaseRequest {
		public Request(BaseRequest.Action action) {
			super(action);
		}
	}

	@Override
	public Loader<LiveListLoaderContext> onCreateLoader(int id, Bundle args) {
		return new LiveOnlineListApiLoader(getApplicationContext(), args, null /* tag */, 1);
	}

	public static void initFragment(FragmentManager fm) {
		String tag = TAG_DATA_LOADER;
		// Looking the fragment up by tag first keeps repeated calls from adding duplicate loader
		// fragments.
		Fragment loader = fm.findFragmentByTag(tag);
		if (null == loader) {
			fm.beginTransaction()
					.add(new LiveListLoaderFragment(), tag).commit();
		}
	}

	public static void initLoader(EventBusClient client) {
		client.post(new Request(BaseRequest.Action.InitLoader));
	}

	@Subscribe
	public void onRequest(Request request) {
		super.onRequest(request);
	}
}
