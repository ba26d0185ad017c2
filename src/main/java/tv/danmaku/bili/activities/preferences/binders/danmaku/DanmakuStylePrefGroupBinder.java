/*
 * Supplies the key of the style preference category, read from a string resource.
 */
package tv.danmaku.bili.activities.preferences.binders.danmaku;

import android.content.Context;

import tv.danmaku.bili.R;

public class DanmakuStylePrefGroupBinder {
    public static final String getPrefKey(Context context) {
        return context.getString(R.string.pref_category_key_danmaku_style);
    }
}
