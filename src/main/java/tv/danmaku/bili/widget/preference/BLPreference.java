/*
 * Preference subclass that only forwards the three standard constructors; the clear-image and
 * clear-search-history preferences extend it and add their own click actions.
 */
package tv.danmaku.bili.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class BLPreference extends Preference {

    public BLPreference(Context context) {
        super(context);
    }

    public BLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
