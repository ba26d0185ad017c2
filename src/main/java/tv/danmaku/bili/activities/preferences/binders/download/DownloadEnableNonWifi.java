/*
 * Reads the flag that allows downloads off Wi-Fi, which defaults to false, under a key taken from
 * a string resource. getPrefValueInService opens the default preferences with MODE_MULTI_PROCESS
 * and delegates to getPrefValue. Unlike the auto-start flag, a stored value of the wrong type does
 * not throw.
 */
package tv.danmaku.bili.activities.preferences.binders.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.umeng.UMengHelper;

public class DownloadEnableNonWifi {

	/**
	 * 
	 * @param context
	 *            - PreferenceActivity or any context
	 */
	public static boolean getPrefValue(Context context, SharedPreferences sharedPreferences) {
		String key = getPrefKey(context);
		boolean defValue = false;
		boolean val = defValue;
		// If the key holds a non-boolean, getBoolean throws ClassCastException; the error is
		// reported through UMengHelper and false is returned.
		try {
			val = sharedPreferences.getBoolean(key, defValue);
		} catch (ClassCastException e) {
			UMengHelper.reportError(context, e.toString());
		}
		return val;
	}
	
	

	public static final String getPrefKey(Context context) {
		int resId = R.string.pref_key_download_enable_non_wifi;
		return context.getString(resId);
	}
	
	@SuppressLint("InlinedApi")
	public static boolean getPrefValueInService(Context context) {
		int mode = Context.MODE_MULTI_PROCESS;
		SharedPreferences sp = BiliPreferences.getDefaultSharedPreferences(context, mode);
		boolean isEnable = getPrefValue(context, sp);
		return isEnable;
	}

}
