/*
 * Shows a publish time as an absolute "yyyy-MM-dd kk:mm" date once it is more than a day old, and
 * otherwise as a relative span measured from now.
 */
package tv.danmaku.bili.utils;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

public class PublishTimeFormat {

	private static final String DATE_TIME = "yyyy-MM-dd kk:mm";

    public static CharSequence format(long pubTimeMs) {
        final long current = System.currentTimeMillis();

        final long ageMs = current - pubTimeMs;

        final long dayMs = DateUtils.DAY_IN_MILLIS;
        // An age of exactly one day, and a future time (negative age), both take the relative
        // branch.
        if (ageMs > dayMs) {
            // Date
            return DateFormat.format(DATE_TIME, pubTimeMs);
        } else {
            return DateUtils.getRelativeTimeSpanString(pubTimeMs, current, DateUtils.SECOND_IN_MILLIS);
        }
    }
}
