package tv.danmaku.bili.eventbus;

import com.squareup.otto.Bus;

/**
 * A client of the Otto Bus owned by an EventBusHost (the activity). Until a host is bound,
 * post and register do nothing.
 */
public class EventBusClient {

    private Bus mBus;
    private Object mRegistered;

    public EventBusClient() {
    }

    /**
     * Keeps the host's bus; a host that is no EventBusHost leaves the client unbound.
     */
    public void bindBusHost(Object host) {
        if (host instanceof EventBusHost) {
            mBus = ((EventBusHost) host).getEventBus();
        } else {
            mBus = null;
        }
    }

    /**
     * Registers the subscriber's @Subscribe/@Produce methods on the host's bus.
     */
    public void register(Object subscriber) {
        if (mBus == null || subscriber == null || mRegistered == subscriber)
            return;
        unregister();
        mBus.register(subscriber);
        mRegistered = subscriber;
    }

    private void unregister() {
        if (mBus != null && mRegistered != null) {
            mBus.unregister(mRegistered);
        }
        mRegistered = null;
    }

    public void post(Object event) {
        if (mBus != null)
            mBus.post(event);
    }

    public static void unregisterQuietly(EventBusClient client) {
        if (client == null)
            return;
        try {
            client.unregister();
        } catch (IllegalArgumentException e) {
            // not registered on this bus
        }
    }
}
