/*
 * Keeps a download-service flag in its own private preference file, "download_service", apart from
 * the default file. The static getter and setter each build a fresh wrapper through
 * getDownloadServicePreferences and read or write the no_tasks boolean.
 */
package tv.danmaku.bili.activities.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.android.util.Assure;

public class DownloadServicePreference {
    private static final String PREFERENCES_FILE = "download_service";
    private static final String PREF_NO_MORE_TASKS = "no_tasks";

    public static DownloadServicePreference getDownloadServicePreferences(Context context) {
        Assure.checkNotNull(context);

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return pref != null ? new DownloadServicePreference(context, pref) : null;
    }

    private Context mContext;
    private SharedPreferences mPreferences;

    protected DownloadServicePreference(Context context, SharedPreferences preferences) {
        Assure.checkNotNull(context);
        Assure.checkNotNull(preferences);
        mContext = context;
        mPreferences = preferences;
    }

    private final void setString(String key, String value) {
        // Each setter opens its own editor and commits synchronously, one key per write.
        mPreferences.edit().putString(key, value).commit();
    }
    private final void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Builds a throwaway wrapper only to reach its preference file.
        return getDownloadServicePreferences(context).mPreferences;
    }

    public static boolean getNoMoreTasks(Context context) {
        // Reads false when the flag was never written.
        return getSharedPreferences(context).getBoolean(PREF_NO_MORE_TASKS, false);
    }

    public static void setNoMoreTasks(Context context, boolean value) {
        getDownloadServicePreferences(context).setBoolean(PREF_NO_MORE_TASKS, value);
    }
}
