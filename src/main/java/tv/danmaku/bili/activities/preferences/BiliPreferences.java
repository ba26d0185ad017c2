/*
 * Opens the app's default preference file, named after the package, in private mode, adding
 * multi-process mode where the API level allows it. The nested Helper reopens that file on each
 * call and hands it to a binder to read one value.
 */
package tv.danmaku.bili.activities.preferences;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.activities.preferences.binders.Choose3rdPlayerPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.ForceLandscapePrefBinder;

public class BiliPreferences {
    public static final String TAG = BiliPreferences.class.getName();
    public static SharedPreferences getDefaultSharedPreferences(Context context, int mode) {
        Assure.checkNotNull(context);

        SharedPreferences pref = context.getSharedPreferences(getDefaultSharedPreferenceName(context), mode);
        return pref != null ? pref
                : null;
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // MODE_MULTI_PROCESS exists only from API 11, so older devices open the file in plain
        // private mode.
        int mode = Context.MODE_PRIVATE;
        if (BuildHelper.isApi11_HoneyCombOrLater())
            mode |= Context.MODE_MULTI_PROCESS;
        return getDefaultSharedPreferences(context, mode);
    }

    private static String getDefaultSharedPreferenceName(Context context) {
        // Builds "<package>_preferences", the same name Android's PreferenceManager gives its
        // default file, so these reads see what the preference screens save.
        return new StringBuilder()
                .append(context.getPackageName())
                .append("_preferences")
                .toString();
    }

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected BiliPreferences(Context context, SharedPreferences preferences) {
        Assure.checkNotNull(context);
        Assure.checkNotNull(preferences);
        mContext = context;
        mSharedPreferences = preferences;
    }

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Each Helper call reopens the default file and leaves the parsing of the stored value to the
     * binder.
     */
    public static class Helper {
        public static boolean getPrefValue_ForceLandscape(Context context) {
            SharedPreferences pref = getDefaultSharedPreferences(context);
            return ForceLandscapePrefBinder.getPrefValue(context, pref);
        }

        public static ComponentName getPrefValue_Choose3rdPlayer(Context context) {
            SharedPreferences pref = getDefaultSharedPreferences(context);
            return Choose3rdPlayerPrefBinder.getPrefValue(context, pref);
        }

    }
}
