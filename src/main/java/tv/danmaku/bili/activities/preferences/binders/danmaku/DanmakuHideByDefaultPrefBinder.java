/*
 * Keeps an on/off preference entry's summary in line with a boolean setting: when true the entry
 * shows a fixed explanatory string, and when false the summary is cleared. Construction locates
 * the entry by its resource key, attaches a change listener and applies the stored value. Each
 * later toggle passes the new Boolean from the listener to the same refresh.
 */
package tv.danmaku.bili.activities.preferences.binders.danmaku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.binders.PrefBinderEnv;

public class DanmakuHideByDefaultPrefBinder {
    /**
     * Weak reference so the activity can be collected; the listener ignores changes once it is
     * gone.
     */
    private WeakReference<PreferenceActivity> mWeakActivity;
    private Preference mPreference;

    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Activity activity = mWeakActivity.get();
            if (activity != null) {
                // Only Boolean values refresh the summary; anything else is still accepted by the
                // return below.
                if (newValue != null && newValue instanceof Boolean) {
                    boolean newPrefValue = ((Boolean)newValue).booleanValue();
                    refresh(activity, newPrefValue);
                }
            }
            return true;
        }
    };

    public static DanmakuHideByDefaultPrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
        return new DanmakuHideByDefaultPrefBinder(binderEnv);
    }

    protected DanmakuHideByDefaultPrefBinder(PrefBinderEnv binderEnv) {
        mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
        mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
        // No entry with this key on the screen means no listener and no summary.
        if (mPreference != null) {
            mPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
            refresh(binderEnv.mPrefActivity, binderEnv.mSharedPreferences);
        }
    }

    private void refresh(Context context, SharedPreferences sharedPreferences) {
        boolean prefValue = getPrefValue(context, sharedPreferences);
        refresh(context, prefValue);
    }

    private void refresh(Context context, boolean prefValue) {
        if (mPreference != null) {
            if (prefValue) {
                mPreference.setSummary(R.string.pref_summary_danmaku_hide_by_default);
            } else {
                // Passing null leaves the entry with no summary text instead of showing text for
                // the off state.
                mPreference.setSummary(null);
            }
        }
    }

    public static boolean getPrefValue(Context context, SharedPreferences pref) {
        boolean value = pref.getBoolean(getPrefKey(context), false);
        return value;
    }

    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_key_danmaku_hide_by_default);
    }
}
