/*
 * Converts a timestamp in seconds into a Calendar in the default time zone and locale.
 */
package tv.danmaku.bili.api;

import java.util.Calendar;

public class BiliTimeHelper {
    
    public static Calendar getCalendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000);
        return calendar;
    }

}
