package tv.danmaku.bili;

import android.content.Context;

import java.util.Locale;

/**
 * Small shared helpers.
 */
public class Common {

    /**
     * The generation label of a mobile network from its subtype name, e.g. "LTE" gives "4G",
     * "HSDPA" gives "3G", "EDGE" gives "2G"; an unknown name gives "" so callers show it as it is.
     */
    public static String getMobileName(Context context, String networkName) {
        if (networkName == null) {
            return "";
        }
        String name = networkName.toUpperCase(Locale.US);
        if (name.equals("LTE") || name.equals("LTE_CA") || name.equals("IWLAN")) {
            return "4G";
        } else if (name.equals("NR")) {
            return "5G";
        } else if (name.equals("UMTS") || name.startsWith("HSPA") || name.equals("HSDPA")
                || name.equals("HSUPA") || name.startsWith("EVDO") || name.equals("EHRPD")
                || name.equals("TD_SCDMA") || name.equals("TD-SCDMA")) {
            return "3G";
        } else if (name.equals("GPRS") || name.equals("EDGE") || name.equals("CDMA")
                || name.equals("1XRTT") || name.equals("IDEN") || name.equals("GSM")) {
            return "2G";
        }
        return "";
    }
}
