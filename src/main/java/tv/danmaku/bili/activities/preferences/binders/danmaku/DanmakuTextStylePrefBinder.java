/*
 * Keeps the summary of the text style preference entry in step with the stored choice, a string
 * parsed to one of -1, 0, 1, 2 or 3. Construction finds the entry by its resource key, attaches a
 * change listener and shows the summary for the stored value. Each later change passes through
 * parsePrefValue to the same int refresh. Stored and incoming strings are both narrowed to that
 * set, so getPrefSummaryByValue sees only known codes when this class calls it.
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

public class DanmakuTextStylePrefBinder {
    /**
     * Weak so the binder does not hold the activity alive; after it is collected the listener just
     * returns true.
     */
    private WeakReference<PreferenceActivity> mWeakActivity;
    private Preference mPreference;

    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Activity activity = mWeakActivity.get();
            if (activity != null) {
                if (newValue != null && newValue instanceof String) {
                    // Non-numeric or unknown strings become -1 here, so the summary falls back to
                    // auto.
                    int newPrefValue = parsePrefValue((String) newValue);
                    refresh(activity, newPrefValue);
                }
            }
            return true;
        }
    };

    public static DanmakuTextStylePrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
        return new DanmakuTextStylePrefBinder(binderEnv);
    }

    protected DanmakuTextStylePrefBinder(PrefBinderEnv binderEnv) {
        mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
        mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
        // Without a matching entry on the screen, no listener is attached and no summary is set.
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
        // When nothing is stored, the default "-1" yields the auto style.
        String textStyle = pref.getString(getPrefKey(context), "-1");
        return parsePrefValue(textStyle);
    }

    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_key_danmaku_text_style);
    }

    public static final int parsePrefValue(String value) {
        int intValue = -1;
        try {
            intValue = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        // Example: "3" stays 3, "5" parses but is replaced with -1, and "bold" fails to parse and
        // stays -1.
        return toValidPrefValue(intValue);
    }

    public static final int toValidPrefValue(int intValue) {
        // -1: auto, 0: none, 1: shadow, 2: thick stroke, 3: projection
        switch (intValue) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
                return intValue;
            default:
                return -1;
        }
    }

    public static final String getPrefSummaryByValue(Context context, int value) {
        String summary = null;
        // 0 has its own none summary, separate from -1; any value outside 0 to 3 gets the auto
        // summary.
        switch (value) {
            case 0:
                summary = context.getString(R.string.pref_summary_danmaku_text_none);
                break;
            case 1:
                summary = context.getString(R.string.pref_summary_danmaku_text_shadow);
                break;
            case 2:
                summary = context.getString(R.string.pref_summary_danmaku_text_thick_stroke);
                break;
            case 3:
                summary = context.getString(R.string.pref_summary_danmaku_text_projection);
                break;
            default:
                summary = context.getString(R.string.pref_summary_danmaku_text_auto);
                break;
        }
        return summary;
    }
}
