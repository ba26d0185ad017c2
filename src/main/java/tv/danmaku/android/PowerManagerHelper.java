/*
 * Creates a wake lock with the given level flags and tag, or returns null when the power service
 * is unavailable.
 */
package tv.danmaku.android;

import android.content.Context;
import android.os.PowerManager;

public class PowerManagerHelper {
	public static PowerManager.WakeLock newWakeLock(Context context, int levelAndFlags, String tag) {
		Object obj = context.getSystemService(Context.POWER_SERVICE);
		PowerManager pw = obj == null ? null : (PowerManager)obj;
		return pw == null ? null : pw.newWakeLock(levelAndFlags, tag);
	}
}
