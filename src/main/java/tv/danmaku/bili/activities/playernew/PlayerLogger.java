/*
 * Keeps one process-wide logger that records tagged messages as timestamped text. log() formats
 * each entry and appends it both to a synchronized list and to a shared StringBuilder. getLogText
 * returns the builder's text, and release() empties both. Entries are separated by "\r", so
 * log("A","x") followed by log("B","y") yields "<time> A x\r<time> B y".
 */
package tv.danmaku.bili.activities.playernew;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.org.apache.commons.lang3.time.DateFormatUtils;

public class PlayerLogger {

    private static PlayerLogger sInstance;

    public static final PlayerLogger getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerLogger();
        }
        return sInstance;
    }

    private final Collection<Log> mLogList =
            Collections.synchronizedCollection(new ArrayList<Log>());

    private StringBuilder mStringBuilder = new StringBuilder();

    public final void logDevicesInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("  - v")
                .append(PackageManagerHelper.getVersion(context))
                .append(" on ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.DISPLAY).append(")");
        builder.append("\r")
                .append("  - ").append(Build.MODEL)
                .append(" (").append(Build.HARDWARE).append(") by ").append(Build.MANUFACTURER);
    }

    public void log(String tag, String msg) {

        Log log = new Log(tag, msg);
        // The separator depends on the list, not the builder, so release() must clear both for the
        // next entry to start without a leading "\r".
        if (!mLogList.isEmpty()) {
            mStringBuilder.append("\r");
        }
        log.out(mStringBuilder);
        mLogList.add(log);
    }

    public void log(String tag, String format, Object... args) {
        // Uses the default locale; a format string that does not match args throws before anything
        // is logged.
        String msg = String.format(format, args);
        log(tag, msg);
    }

    public void release() {
        mLogList.clear();
        mStringBuilder = new StringBuilder();
    }

    public String getLogText() {
        return mStringBuilder.toString();
    }

    public static class Log {
        private String tag;
        private String msg;
        private long timestampInMills;

        public Log(String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
            // The time is taken when the entry is created, not when it is written out.
            timestampInMills = System.currentTimeMillis();
        }

        public void out(StringBuilder sb) {

            // Output layout is "<time of day with zone> <tag> <msg>", with single spaces between
            // the parts.
            String text = String.format("%s %s %s",
                    DateFormatUtils.ISO_TIME_NO_T_TIME_ZONE_FORMAT.format(timestampInMills),
                    tag, msg);

            sb.append(text);

        }
    }
}
