/*
 * Lets a host hand out its shared Otto Bus to components.
 */
package tv.danmaku.bili.eventbus;

import com.squareup.otto.Bus;

public interface EventBusHost {

    Bus getEventBus();
    
}
