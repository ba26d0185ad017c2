/*
 * Builds the device-environment report. The constructor creates a random UUID without dashes and
 * gathers facts into the parameter map: local IP, Wi-Fi MAC, network kind, SDK level, the
 * PackageManagerHelper version string, manufacturer, model and screen size. asyncFeed then sends
 * them to the env endpoint. The helpers read system services and network interfaces and fall back
 * to the given default when the data cannot be read. Any value that is still empty is sent as "-"
 * by the base build step.
 */
package tv.danmaku.bili.feed.letv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.android.WindowManagerHelper;

/**
 * we will union parameter:<br/>
 *      - p1 "3", position "common"<br/>
 *      - p2 "32",position "common"<br/>
 *      - p3 "-", position "common"<br/>
 *      - lc "-", position "common"<br/>
 *      - uuid, position "common"<br/>
 *      - random number, position "common"<br/>
 *      
 */
public class LetvFeedEnvBuilder extends LetvFeedBaseBuilder {
    
    public LetvFeedEnvBuilder(Context context) {
        // Removing the dashes leaves 32 hex characters. This UUID is fresh for every env builder,
        // unlike the play builder, which takes its uuid from the caller.
        super(context, "env", UUID.randomUUID().toString().replace("-", ""), Uri.parse("http://dc.letv.com/env/").buildUpon());

        mParameters.put("ip", getLocalIpAddress(DEFAULT_VALUE));
        mParameters.put("mac", getLocalMacAddress(context, DEFAULT_VALUE));
        mParameters.put("nt", getNetworkType(context, DEFAULT_VALUE));
        mParameters.put("os", "android");
        mParameters.put("osv", String.valueOf(Build.VERSION.SDK_INT));
        mParameters.put("app", PackageManagerHelper.getVersion(context));
        mParameters.put("bd", Build.MANUFACTURER);
        mParameters.put("xh", Build.MODEL);
        mParameters.put("ro", getResolution(context, DEFAULT_VALUE));
        // br is always sent as the placeholder.
        mParameters.put("br", DEFAULT_VALUE);
    }

    /**
     * get MAC address of specified context
     * 
     * @param context
     *            a context, not null
     * @param defaultValue
     *            default value
     * @return
     */
    public String getLocalMacAddress(Context context, String defaultValue) {
        // A null context, Wi-Fi service or connection info all lead to defaultValue, and an empty
        // MAC string is replaced by it too.
        if (context != null) {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    String value = info.getMacAddress();
                    return TextUtils.isEmpty(value) ? defaultValue : value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Get IP address
     * 
     * @param defaultValue
     *            default value
     * @return IP address. e.g. 192.168.1.6
     */
    public String getLocalIpAddress(String defaultValue) {
        // Returns the first non-loopback address in interface enumeration order. IPv4 is not
        // preferred, so the result can be IPv6 text or a link-local address. A SocketException, a
        // null enumeration or having only loopback addresses all yield defaultValue.
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            if (en == null) {
                return defaultValue;
            }
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (intf == null) {
                    continue;
                }

                Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses();
                if (enumIpAddr == null) {
                    continue;
                }
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
                        String inetAddressText = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(inetAddressText))
                            return inetAddressText;
                    }
                }
            }
        } catch (SocketException ex) {
            // ignored
        }
        return defaultValue;
    }

    /**
     * Get the state of network information
     * 
     * @param context
     *            a context, not null
     * @param defaultValue
     *            default value
     * @return network type. e.g. wifi, 2g, 3g
     */
    public static String getNetworkType(Context context, String defaultValue) {
        // The context must not be null, because it is dereferenced without a check. With no
        // connectivity service or no active network, the method returns defaultValue.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // The subtype is checked first, so GPRS, EDGE and CDMA report "2g" whatever the
                // network type. A Wi-Fi network carries no mobile subtype, so it falls through to
                // the type check.
                int networkType = activeNetInfo.getSubtype();
                switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2g";
                default:
                    switch (activeNetInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // Every other mobile subtype, including faster ones, is reported as "3g".
                        // Network types other than mobile and Wi-Fi give "-".
                        return "3g";
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";
                    }
                    return DEFAULT_VALUE;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Get screen resolution
     * 
     * @param context
     *            a context, not null
     * @return e.g. 1024_768
     */
    @SuppressWarnings("deprecation")
    public static String getResolution(Context context, String defaultValue) {
        // The size follows the current orientation, width first. For example, a portrait 1080 by
        // 1920 screen gives "1080_1920" and becomes "1920_1080" in landscape. A null display
        // leaves defaultValue unchanged.
        Display display = WindowManagerHelper.getDefaultDisplay(context);
        if (display != null) {
            int width = display.getWidth();
            int height = display.getHeight();
            defaultValue = String.format(Locale.US, "%d_%d", width, height);
        }
        return defaultValue;
    }
    
    @Override
    public LetvFeedEnvBuilder asyncFeed() {
        // Narrows the return type to this builder for callers that keep the reference.
        return (LetvFeedEnvBuilder) super.asyncFeed();
    }

}
