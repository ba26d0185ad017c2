/*
 * Reads the auto-start download flag, which defaults to false, under a key taken from a string
 * resource. getPrefValueInService passes MODE_MULTI_PROCESS when asking BiliPreferences for the
 * default preferences, then delegates to getPrefValue.
 */
package tv.danmaku.bili.activities.preferences.binders.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;

public class DownloadEnableAutoStart {

	/**
	 * 
	 * @param context
	 *            - PreferenceActivity or any context
	 */
	public static boolean getPrefValue(Context context, SharedPreferences sharedPreferences) {
		String key = getPrefKey(context);
		boolean defValue = false;
		// A value stored under this key that is not a boolean makes getBoolean throw
		// ClassCastException, and it is not caught here.
		boolean val = sharedPreferences.getBoolean(key, defValue);

		return val;
	}
	


	public static final String getPrefKey(Context context) {
		int resId = R.string.pref_key_download_enable_auto_start;
		return context.getString(resId);
	}
	
	/**
	 * MODE_MULTI_PROCESS is newer than some supported API levels, which is why the InlinedApi lint
	 * warning is suppressed.
	 */
	@SuppressLint("InlinedApi")
	public static boolean getPrefValueInService(Context context) {
		int mode = Context.MODE_MULTI_PROCESS;
		SharedPreferences sp = BiliPreferences.getDefaultSharedPreferences(context, mode);
		boolean isEnable = getPrefValue(context, sp);
		return isEnable;
	}

}
