/*
 * Reads the resolve-bili-cdn-play flag under a key from resources; it is false when unset. The
 * one-argument overload fetches the app's default shared preferences itself and delegates to the
 * two-argument read.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;

public class ResolveBiliCdnPlayPrefBinder {
	public static boolean getPrefValue(Context context, SharedPreferences pref) {
		return pref.getBoolean(getPrefKey(context), false);
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_resolve_bili_cdn_play);
	}

	public static boolean getPrefValue(Context context) {
		SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);
		return getPrefValue(context, pref);
	}
}
