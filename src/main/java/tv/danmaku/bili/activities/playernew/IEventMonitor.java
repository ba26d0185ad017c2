/*
 * Player event types with variadic arguments, posted by sendEvent and delivered to onReceiveEvent;
 * GesturePlayerAdapter sends BrightnessValueChanged and VolumeValueChanged with one int percent.
 */
package tv.danmaku.bili.activities.playernew;

public interface IEventMonitor {

    enum EventType {
        MediaQualityMenuShown,
        MediaQualityMenuHidden,
        OptionsMenuShown,
        OptionsMenuHidden,
        MediaProgressPreSeeking,
        MediaProgressSeeking,
        MediaProgressSeeked,
        BrightnessValueChanged,
        VolumeValueChanged,
        AspectRatioChanged,
        OnlineStateUpdate,
        CodecConfigChanged,
        EnterControllerFocusedMode,
        ExitControllerFocusedMode,
    }

    void sendEvent(EventType eventType, Object... args);
    void onReceiveEvent(EventType eventType, Object... args);
}
