/*
 * Records when plugin APKs were last checked and decides whether another automatic check is due.
 * The data lives in a private SharedPreferences file named "PluginApk". The static Helper methods
 * build a fresh PluginApkPreferences on each call. One compares the stored time against a 24-hour
 * period, and the other stamps the current time after a check.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.android.util.Assure;

public class PluginApkPreferences {

	public static final String	PREF_KEY_LAST_CHECK_TIME = "last_check_time";
	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in int arithmetic before
	 * widening to long.
	 */
	public static final long PLUGIN_APK_AUTO_CHECK_PERIOD = 24 * 60 * 60 * 1000;

	public static class Helper {
		private static PluginApkPreferences getDefaultPreferences(Context context) {
			return PluginApkPreferences.getDefaultPreferences(context);
		}

		public static boolean isTimeToAutoCheckPluginApk(Context context) {
			boolean toAutoCheckPlugin = false;
			final long now = System.currentTimeMillis();

			PluginApkPreferences pref = getDefaultPreferences(context);
			long lastCheckTime = pref.getPref_LastCheckTime();

			// A stored time later than now also counts as due, so a clock moved backwards cannot
			// block checks. With the default of 0 the first call is always due. Example: last =
			// 1,000 and now = 86,402,000 give 86,401,000 < now, so a check runs.
			toAutoCheckPlugin = lastCheckTime > now || (lastCheckTime + PLUGIN_APK_AUTO_CHECK_PERIOD) < now;
			return toAutoCheckPlugin;
		}

		public static void setPluginApkCheckTime(Context context) {
			PluginApkPreferences pref = getDefaultPreferences(context);
			pref.setPref_LastCheckTime(System.currentTimeMillis());
		}
	}

	public static PluginApkPreferences getDefaultPreferences(Context context) {
		Assure.checkNotNull(context);
		SharedPreferences preferences = context.getSharedPreferences("PluginApk",
			          Context.MODE_PRIVATE);
		return preferences == null ? null : new PluginApkPreferences(context, preferences);
	}

	private Context mContext;
	private SharedPreferences mPreferences;

	protected PluginApkPreferences(Context context, SharedPreferences pref) {
		Assure.checkNotNull(context);
		Assure.checkNotNull(pref);
		mContext = context;
		mPreferences = pref;
	}

	public void setPref_LastCheckTime(long time) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PREF_KEY_LAST_CHECK_TIME, time);
		// commit writes synchronously, so the time is stored before this method returns.
		editor.commit();
	}

	public long getPref_LastCheckTime() {
		// Returns 0 when no check was ever recorded.
		return mPreferences.getLong(PREF_KEY_LAST_CHECK_TIME, 0);
	}
}
