/*
 * Adjusts the top-level preference screen on setup: on devices before API 14, the hide-navigation
 * preference is removed from it. The activity is held weakly and is used only to look up that
 * preference's key.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import java.lang.ref.WeakReference;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.Assure;

public class MainPrefGroupBinder {
	private WeakReference<PreferenceActivity> mWeakActivity;
	private PreferenceGroup mPreferenceGroup;

	public static MainPrefGroupBinder setupPrefBinder(PrefBinderEnv binderEnv) {
		return new MainPrefGroupBinder(binderEnv);
	}

	protected MainPrefGroupBinder(PrefBinderEnv binderEnv) {
		mWeakActivity = new WeakReference<>(binderEnv.mPrefActivity);
		mPreferenceGroup = binderEnv.mPrefActivity.getPreferenceScreen();

		Assure.checkNotNull(mPreferenceGroup);

		if (!BuildHelper.isApi14_IceCreamSandwichOrLater()) {
			mPreferenceGroup.removePreference(getPref_HideNavigation());
		}
	}

	/**
	 * Requires the activity to still be referenced, because the key is read from its resources.
	 */
	public Preference getPref_HideNavigation() {
		final Activity activity = mWeakActivity.get();
		return mPreferenceGroup.findPreference(HideNavigationPrefBinder.getPrefKey(activity));
	}
}
