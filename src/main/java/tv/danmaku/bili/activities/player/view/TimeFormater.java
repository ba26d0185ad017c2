/*
 * Formats millisecond durations as zero-padded clock strings with US digits. Fractions of a second
 * are dropped by integer division.
 */
package tv.danmaku.bili.activities.player.view;

import java.util.Locale;

public class TimeFormater {
    
    public static String formatTimeWithSign(long totalMillis) {
        // Zero counts as positive. -61500 gives "-01:01".
        String sign = totalMillis < 0 ? "-" : "+";
        String time = formatTime(Math.abs(totalMillis));
        return String.format("%s%s", sign, time);
    }
    
    public static String formatTimeWithHour(long totalMillis) {
        final long totalSeconds = totalMillis/1000;
        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds/60) % 60;
        final long hours = totalSeconds/3600;
        // Hours appear only from one hour up: 3725000 gives "01:02:05", while 125000 gives
        // "02:05".
        String text = hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString()
                : String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();

        return text;
    }

    public static String formatTime(long totalMillis) {
        return formatTime(totalMillis, false);
    }
    
    public static String formatTime(long totalMillis, boolean withHour) {
        String text = "";
        if (withHour) {
            text = formatTimeWithHour(totalMillis);
        } else {
            final long totalSeconds = totalMillis/1000;
            final long seconds = totalSeconds % 60;
            // Minutes are not wrapped at 60 here, so 3725000 gives "62:05".
            final long minutes = (totalSeconds/60) ;
            text = String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
        }
        return text;
        
    }

}
