/*
 * Reads the hide-navigation flag under a key from resources. When the key is unset, the default
 * comes from a boolean resource rather than a constant, so it can vary with the resource
 * configuration.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;

public class HideNavigationPrefBinder {
	public static boolean getPrefValue(Context context, SharedPreferences pref) {
		return pref.getBoolean(getPrefKey(context),
				context.getResources().getBoolean(R.bool.pref_key_hide_navigation_def_value));
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_hide_navigation);
	}
}
