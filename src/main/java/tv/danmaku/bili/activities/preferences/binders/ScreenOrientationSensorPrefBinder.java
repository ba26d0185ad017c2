/*
 * Reads the screen-orientation-sensor flag from shared preferences under a key taken from string
 * resources; it is false when unset.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;

public class ScreenOrientationSensorPrefBinder {
	public static boolean getPrefValue(Context context, SharedPreferences pref) {
		return pref.getBoolean(getPrefKey(context), false);
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_screen_orientation_sensor);
	}
}
