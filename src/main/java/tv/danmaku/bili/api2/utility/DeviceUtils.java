/*
 * Derives a device identifier from the first non-empty value among the telephony device id, the
 * Wi-Fi MAC address and the secure Android id. It MD5-hashes that value with a fixed salt into a
 * hex digest. The short id is the digest from character 16 on. Any failure gives an empty raw id,
 * which is hashed like any other.
 */
package tv.danmaku.bili.api2.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import tv.danmaku.ijk.media.player.pragma.DebugLog;

public class DeviceUtils {

    private static final String TAG  = "DeviceUtils";
    private static final String SALT = "sampleuser";

    public static String getRawDeviceId(Context context) {
        // deviceId
        String deviceId = "";
        try {
            // TelephonyManager
            do {
                // Each do/while(false) block runs once and uses break to skip ahead as soon as an
                // earlier source produced an id.
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    deviceId = tm.getDeviceId();
                    DebugLog.ifmt(TAG, "TelephonyManager: %s", deviceId);
                }

                if (!TextUtils.isEmpty(deviceId))
                    break;
            } while (false);

            // WifiManager
            do {
                if (!TextUtils.isEmpty(deviceId))
                    break;

                WifiManager wifi = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                if (null != wifi) {
                    WifiInfo wi = wifi.getConnectionInfo();
                    if (null != wi) {
                        deviceId = wi.getMacAddress();
                        DebugLog.ifmt(TAG, "WifiManager: %s", deviceId);
                    }
                }

            } while (false);

            // Secure.ANDROID_ID
            do {
                if (!TextUtils.isEmpty(deviceId))
                    break;

                ContentResolver cr = context.getContentResolver();
                if (null != cr) {
                    deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
                    DebugLog.ifmt(TAG, "Secure: %s", deviceId);
                }
            } while (false);

            if (TextUtils.isEmpty(deviceId))
                deviceId = "";
        } catch (Throwable e) {
            // Catching Throwable also covers a SecurityException when a permission is missing.
            // Together with the empty check above, callers always get a non-null string.
            e.printStackTrace();
            deviceId = "";
        }

        return deviceId;
    }

    public static String getDeviceId32(Context context) {
        String rawDeviceId = getRawDeviceId(context);
        // The salt goes after the raw id before hashing, so the raw id itself never appears in the
        // result.
        return DigestUtils.getDigest(rawDeviceId + SALT);
    }

    public static String getDeviceId16(Context context) {
        String deviceId32 = getDeviceId32(context);
        // A 32-character digest passes this check, and substring(16) returns its second half of 16
        // characters. With getDigest's 36-character fallback, the result is the last 20
        // characters.
        if (deviceId32.length() < 16) {
            return "0000000000000000";
        }

        return deviceId32.substring(16);
    }
}
