/*
 * Wraps the Umeng analytics agent for activity lifecycle calls, keeps a set of event tags, and
 * builds a device-identity JSON string. onPause and onResume switch the agent's debug mode off
 * before they forward the activity, so each lifecycle call leaves debug logging disabled.
 * getDeviceInfo reads telephony and Wi-Fi services and returns either a JSON string or null.
 */
package tv.danmaku.bili.umeng;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class UMengHelper {

    public static final String ETAG_DOWN = "down";
    public static final String ETAG_DOWN_ABORT = "down_abort";
    public static final String ETAG_DOWN_LIMIT = "down_limit";
    public static final String ETAG_DOWN_UNKNOWN = "down_unknown";
    public static final String ETAG_DOWN_NO_SPACE = "down_no_space";
    public static final String ETAG_DOWN_METERED_NETWORK = "down_metered_network";

    public static final String ETAG_LOGIN = "login";

    public static final String ETAG_VIDEO_VIEW_SURFACE_CHANGED = "video_view_surface_changed";

    /**
     * Tags in this map make isTagEnabled return true. The Boolean values are never read here; only
     * the keys matter.
     */
    public static final HashMap<String, Boolean> sIngnoreTagMaps = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = -2036795593626319597L;

        {
            put(ETAG_DOWN, true);
            put(ETAG_DOWN_ABORT, true);
            put(ETAG_DOWN_LIMIT, true);
            put(ETAG_DOWN_UNKNOWN, true);
            put(ETAG_DOWN_NO_SPACE, true); // 本地存储空间不足
            put(ETAG_DOWN_METERED_NETWORK, true); // 移动网络上下载
        }
    };

    public static void onPause(Activity a) {
        MobclickAgent.setDebugMode(false);
        MobclickAgent.onPause(a);
    }

    public static void onResume(Activity a) {
        MobclickAgent.setDebugMode(false);
        MobclickAgent.onResume(a);
    }

    /**
     * Returns true for a null or empty tag and for any key of sIngnoreTagMaps. For example,
     * "down_limit" gives true, while "login" gives false because it is not in the map.
     */
    public static boolean isTagEnabled(String tag) {
        return TextUtils.isEmpty(tag) || sIngnoreTagMaps.containsKey(tag);
    }

    public static void reportError(Context context, String message) {
    }

    public static void reportError(Context context, String errorID, String message) {
    }

    public static void reportErrorStackTrace(Context context, String errorID,
            Throwable exception) {
    }

    public static void reportCauseStackTrace(Context context, String errorID, Throwable throwable) {
    }

    public static void reportFinalCauseStackTrace(Context context, String errorID, Throwable throwable) {
    }

    /**
     * 获取设备信息（mac 与设备 id）的 JSON 字符串
     */
    @TargetApi(3)
    public static String getDeviceInfo(Context context) {
        // Any failure, such as a missing system service or a JSON error, is caught below and makes
        // the method return null instead of a string.
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            // The device id falls back first to the MAC address and then to the Android ID, so
            // "device_id" holds whichever of the three is first non-empty. The "mac" entry is
            // taken from the MAC alone.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
