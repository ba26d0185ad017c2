/*
 * Keeps the summary line of a preference entry matching the stored engine choice, which is saved
 * as a string and handled as an int. Construction finds the entry by its resource key, attaches a
 * change listener and shows the summary for the stored value. Each later change goes from the
 * listener through parsePrefValue to the same int refresh. Both stored and incoming strings end up
 * as -1, 1 or 2.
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

public class DanmakuEnginePrefBinder {
    /**
     * Held weakly so the binder does not keep the activity alive; once it is cleared, the listener
     * stops updating the summary.
     */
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
            // Returning true lets the change be saved even when the summary was not refreshed,
            // such as for a non-String value or a collected activity.
            return true;
        }
    };

    public static DanmakuEnginePrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
        return new DanmakuEnginePrefBinder(binderEnv);
    }

    protected DanmakuEnginePrefBinder(PrefBinderEnv binderEnv) {
        mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
        mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
        // If the screen has no entry for this key, nothing is wired up and no summary is set.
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
        // An absent key reads as "-1", so an unset value shows the auto summary.
        String danmakuEngine = pref.getString(getPrefKey(context), "-1");
        return parsePrefValue(danmakuEngine);
    }

    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_key_choose_danmaku_engine);
    }

    public static final int parsePrefValue(String value) {
        int intValue = -1;
        try {
            intValue = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        // Example: "2" gives 2; "7" parses but becomes -1 here; "abc" throws, which leaves -1.
        return toValidPrefValue(intValue);
    }

    public static final int toValidPrefValue(int intValue) {
        // -1: auto, 1: v1, 2: DFM
        switch (intValue) {
            case -1:
            case 1:
            case 2:
                return intValue;
            default:
                return -1;
        }
    }

    public static final String getPrefSummaryByValue(Context context, int value) {
        String summary = null;
        switch (value) {
            case 1:
                summary = context.getString(R.string.pref_summary_danmaku_engine_v1);
                break;
            case 2:
                summary = context.getString(R.string.pref_summary_danmaku_engine_dfm);
                break;
            // Every value other than 1 or 2, including -1, falls here and gets the auto summary.
            default:
                summary = context.getString(R.string.pref_summary_danmaku_engine_auto);
                break;
        }
        return summary;
    }
}
