/*
 * Reads the keep-player-in-background flag under a key from resources. Unlike the other
 * fixed-default flags here, it defaults to true when the key is unset.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;

public class KeepPlayerInBackgroundPrefBinder {
	public static boolean getPrefValue(Context context, SharedPreferences pref) {
		return pref.getBoolean(getPrefKey(context), true);
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_keep_player_in_background);
	}
}
