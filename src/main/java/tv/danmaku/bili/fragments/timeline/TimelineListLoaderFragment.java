/*
 * Hosts the timeline list loader in a fragment without a view, added to the fragment manager under
 * a fixed tag. Callers start loading by posting a Request on the event bus, and onRequest hands it
 * to the base class.
 */
package tv.danmaku.bili.fragments.timeline;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public final class TimelineListLoaderFragment extends AppLoaderFragment<TimelineListLoaderContext> {

    private static final String TAG = "TimelineListLoaderFragment";
    private static final String TAG_DATA_LOADER = "TimelineListLoaderFragment.data_loader";

    @Override
    public TimelineListApiLoader onCreateLoader(int loaderId, Bundle args) {
        return new TimelineListApiLoader(getApplicationContext(), args, null);
    }

    /**
     * A private subtype gives this fragment an event class of its own, so posts from initLoader
     * reach the handler declared for Request.
     */
    private static class Request extends BaseRequest {
        public Request(BaseRequest.Action action) {
            super(action);
        }
    }

    @Subscribe
    public void onRequest(Request request) {
        super.onRequest(request);
    }

    public static void initFragment(FragmentManager fragmentManager) {
        // The tag lookup stops repeated calls from adding a second loader fragment once one is
        // registered.
        if (fragmentManager.findFragmentByTag(TAG_DATA_LOADER) == null) {
            TimelineListLoaderFragment fragment = new TimelineListLoaderFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, TAG_DATA_LOADER);
            transaction.commit();
        }
    }

    public static void initLoader(EventBusClient eventBus) {
        eventBus.post(new Request(BaseRequest.Action.InitLoader));
    }
}
