/*
 * Keeps a preference entry's summary describing the stored on-screen limit, which is kept as a
 * string and read as an int. Construction finds the entry by its resource key, attaches a change
 * listener and shows the summary for the stored value. Later changes go from the listener through
 * parsePrefValue to the same int refresh. Unlike the engine and text style binders, parsing keeps
 * any integer, and the summary sorts it into ranges.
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

public class DanmakuMaxOnScreenPrefBinder {
    private WeakReference<PreferenceActivity> mWeakActivity;
    private Preference mPreference;

    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Activity activity = mWeakActivity.get();
            if (activity != null) {
                if (newValue != null && newValue instanceof String) {
                    int newPrefValue = parsePrefValue((String) newValue);
                    refresh(activity, newPrefValue);
                }
            }
            // True lets the new value be stored even when the summary is not refreshed.
            return true;
        }
    };

    public static DanmakuMaxOnScreenPrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
        return new DanmakuMaxOnScreenPrefBinder(binderEnv);
    }

    protected DanmakuMaxOnScreenPrefBinder(PrefBinderEnv binderEnv) {
        mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
        mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
        if (mPreference != null) {
            mPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
            refresh(binderEnv.mPrefActivity, binderEnv.mSharedPreferences);
        }
    }

    private void refresh(Context context, SharedPreferences sharedPreferences) {
        int prefValue = getPrefValue(context, sharedPreferences);
        refresh(context, prefValue);
    }

    private void refresh(Context context, int prefValue) {
        String prefSummary = getPrefSummaryByValue(context, prefValue);
        if (mPreference != null) {
            mPreference.setSummary(prefSummary);
        }
    }

    public static int getPrefValue(Context context, SharedPreferences pref) {
        // An unset key reads as "-1", which maps to the auto summary.
        String maxOnScreen = pref.getString(getPrefKey(context), String.valueOf(-1));
        return parsePrefValue(maxOnScreen);
    }

    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_key_danmaku_max_on_screen);
    }

    public static final int parsePrefValue(String value) {
        int intValue = -1;
        try {
            intValue = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        // Any parsed int is returned as is; only unparsable text, including numbers beyond int
        // range such as "99999999999", falls back to -1.
        return intValue;
    }

    public static final String getPrefSummaryByValue(Context context, int value) {
        // Ranges: -1 or below is auto, 0 to 15 few, 16 to 40 normal, 41 to 100 many, and above 100
        // unlimited; for example 30 gives normal and 150 gives unlimited.
        return value <= -1  ? context.getString(R.string.pref_summary_danmaku_max_on_screen_auto)
                :  value <= 15 ? context.getString(R.string.pref_summary_danmaku_max_on_screen_few)
                :  value <= 40 ? context.getString(R.string.pref_summary_danmaku_max_on_screen_normal)
                :  value <= 100 ? context.getString(R.string.pref_summary_danmaku_max_on_screen_many)
                : context.getString(R.string.pref_summary_danmaku_max_on_screen_unlimited);
    }
}
