/*
 * Bundles what each binder's setup needs: the preference activity, its shared preferences, and a
 * low-profile flag that getBinderEnv evaluates once when building the bundle.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import tv.danmaku.bili.SystemEvaluation;

public class PrefBinderEnv {
	public PreferenceActivity mPrefActivity;
	public SharedPreferences mSharedPreferences;
	public boolean mIsLowProfileDevice;

	protected PrefBinderEnv() {
	}

	public static PrefBinderEnv getBinderEnv(PreferenceActivity prefActivity, SharedPreferences sharedPreferences) {
        final PrefBinderEnv binderEnv = new PrefBinderEnv();
		binderEnv.mPrefActivity = prefActivity;
		binderEnv.mSharedPreferences = sharedPreferences;
		// Evaluated once here, so every binder set up from this environment sees the same answer.
		binderEnv.mIsLowProfileDevice = SystemEvaluation.isLowProfileDevice();

		return binderEnv;
	}
}
