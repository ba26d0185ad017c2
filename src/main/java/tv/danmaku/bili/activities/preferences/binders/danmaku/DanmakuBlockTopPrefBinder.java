/*
 * Looks up a boolean setting whose key comes from a string resource; getPrefValue returns false
 * when the key has never been written.
 */
package tv.danmaku.bili.activities.preferences.binders.danmaku;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;

public class DanmakuBlockTopPrefBinder {
    public static boolean getPrefValue(Context context, SharedPreferences pref) {
        boolean value = pref.getBoolean(getPrefKey(context), false);
        return value;
    }

    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_key_danmaku_block_top);
    }
}
