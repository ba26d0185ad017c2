/*
 * Base fragment that keeps the application context and manages an EventBusClient through the
 * fragment's lifecycle. The client is created in the constructor, bound to the host activity and,
 * unless a subclass opts out, registered in onActivityCreated, then unregistered in onDetach. The
 * application context is taken in onAttach, so getApplicationContext returns null before
 * attachment.
 */
package tv.danmaku.bili.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.danmaku.bili.eventbus.EventBusClient;

public class AppFragment extends Fragment {

    private Context mApplicationContext;

    private EventBusClient mEventBusClient;

    public AppFragment() {
        // Made at construction so getEventBusClient never returns null.
        this.mEventBusClient = new EventBusClient();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApplicationContext = activity.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound even when this fragment will not register, so the client always knows its host
        // activity.
        this.mEventBusClient.bindBusHost(getActivity());
        if (isEventBusClient()) {
            this.mEventBusClient.register(this);
        }
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach(), while the fragment is still attached.
        EventBusClient.unregisterQuietly(this.mEventBusClient);
        super.onDetach();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Subclasses return false to skip registering with the bus.
     */
    protected boolean isEventBusClient() {
        return true;
    }

    protected EventBusClient getEventBusClient() {
        return mEventBusClient;
    }
}
