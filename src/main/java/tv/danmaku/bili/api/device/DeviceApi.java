package tv.danmaku.bili.api.device;

import android.content.Context;

import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.utils.GlobalBgThread;

/**
 * Collects the device facts of {@link DeviceInfo} once per process, off the main thread and some
 * time after start, so the start itself is not slowed down by the telephony queries.
 */
public class DeviceApi {
    private static final String TAG = "DeviceApi";

    private static Context sContext;
    private static JSONObject sDeviceInfo;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Runs the collection on GlobalBgThread after delayMillis; does nothing before initialize or
     * once the facts are collected.
     */
    public static void run(long delayMillis) {
        GlobalBgThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = sContext;
                if (context == null || sDeviceInfo != null) {
                    return;
                }
                try {
                    sDeviceInfo = new DeviceInfo(context).getDeviceInfo();
                    DebugLog.dfmt(TAG, "device: %s", sDeviceInfo);
                } catch (Exception e) {
                    DebugLog.printStackTrace(e);
                }
            }
        }, delayMillis);
    }
}
