/*
 * Stand-in for the player library's logger (ijkplayer-java, tv.danmaku.ijk.media.player.pragma.DebugLog),
 * which no registry serves. Only the members the project calls; output goes to android.util.Log.
 */
package tv.danmaku.ijk.media.player.pragma;

import java.util.IllegalFormatException;
import java.util.Locale;

import android.util.Log;

public class DebugLog {
    public static final boolean ENABLE_ERROR = true;
    public static final boolean ENABLE_WARN = true;
    public static final boolean ENABLE_INFO = true;
    public static final boolean ENABLE_DEBUG = true;

    public static void efmt(String tag, String fmt, Object... args) {
        if (ENABLE_ERROR)
            Log.e(tag, format(fmt, args));
    }

    public static void wfmt(String tag, String fmt, Object... args) {
        if (ENABLE_WARN)
            Log.w(tag, format(fmt, args));
    }

    public static void i(String tag, String msg) {
        if (ENABLE_INFO)
            Log.i(tag, String.valueOf(msg));
    }

    public static void ifmt(String tag, String fmt, Object... args) {
        if (ENABLE_INFO)
            Log.i(tag, format(fmt, args));
    }

    public static void dfmt(String tag, String fmt, Object... args) {
        if (ENABLE_DEBUG)
            Log.d(tag, format(fmt, args));
    }

    public static void printStackTrace(Throwable e) {
        if (ENABLE_WARN && e != null)
            Log.w("DebugLog", e.toString(), e);
    }

    // A format that does not fit its arguments is logged as the bare format string, so logging
    // never throws.
    private static String format(String fmt, Object... args) {
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            return String.valueOf(fmt);
        }
    }
}
