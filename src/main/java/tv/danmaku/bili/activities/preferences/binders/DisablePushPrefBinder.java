/*
 * Keeps a push-disable checkbox in step with the push agent. When the value changes, the listener
 * immediately enables or disables the agent. It accepts the new value only if the agent's
 * resulting enabled state is the opposite of the requested disable flag, so a switch the agent
 * refuses leaves the checkbox unchanged. getPrefValue reads the stored flag, which is false when
 * unset.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.utils.PushAgent;

public class DisablePushPrefBinder {
	private Preference mPreference;
	private WeakReference<PreferenceActivity> mWeakActivity;
	private PushAgent mPushAgent;

	private DisablePushPrefBinder(PrefBinderEnv binderEnv) {
		mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);

		mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
		// If the screen has no such preference, no listener is attached, but the agent is still
		// obtained.
		if (mPreference != null) {
			mPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		}

		// The agent is given the application context rather than the preference activity.
		mPushAgent = PushAgent.getInstance(binderEnv.mPrefActivity.getApplicationContext());
	}

	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final Activity activity = mWeakActivity.get();

			if (activity == null && newValue == null) {
				return false;
			}

			// Example: a request to disable (true) while the agent still reports enabled gives
			// true == false, which is false, so the change is rejected.
			boolean result;
			{
				/* disablePush as newValue */
				final boolean disablePush = (Boolean) newValue;

				/* sync with push service */
				refresh((Boolean) newValue);

				/* accept the change only if the push agent state matches the request */
				result = mPushAgent.isEnabled() == !disablePush;
			}
			return result;
		}
	};

	private void refresh(boolean disablePush) {
		if (disablePush) {
			mPushAgent.disable();
		} else {
			mPushAgent.enable();
		}
	}

	public static DisablePushPrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
		return new DisablePushPrefBinder(binderEnv);
	}

	public static boolean getPrefValue(Context context, SharedPreferences pref) {
		return pref.getBoolean(getPrefKey(context), false);
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_disable_push);
	}
}
