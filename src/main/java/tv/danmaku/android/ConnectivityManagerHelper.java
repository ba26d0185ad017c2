package tv.danmaku.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network.
 */
public class ConnectivityManagerHelper {

	private static ConnectivityManager getConnectivityManager(Context context) {
		Object obj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return obj == null ? null : (ConnectivityManager) obj;
	}

	/**
	 * Null when no network is active.
	 */
	public static NetworkInfo getActivieNetworkInfo(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo info = getActivieNetworkInfo(context);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * True when the active network may cost money (mobile data).
	 */
	public static boolean isActiveNetworkMetered(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		return cm != null && cm.isActiveNetworkMetered();
	}

	/**
	 * The type name of the active network ("WIFI", ...); for a mobile network its subtype name
	 * ("LTE", "UMTS", "EDGE", ...) when known. Null when nothing is connected.
	 */
	public static String getActiveNetworkName(Context context) {
		NetworkInfo info = getActivieNetworkInfo(context);
		if (info == null || !info.isConnectedOrConnecting())
			return null;
		String name = info.getTypeName();
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String subtype = info.getSubtypeName();
			if (subtype != null && subtype.length() > 0)
				name = subtype;
		}
		return name;
	}
}
