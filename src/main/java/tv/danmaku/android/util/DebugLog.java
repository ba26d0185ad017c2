/*
 * Wraps android.util.Log at each level. Verbose and debug output is gated by constant flags. The
 * printf-style variants never throw on a bad format, and two helpers log a throwable or its chain
 * of causes under a fixed tag.
 */
package tv.danmaku.android.util;

import java.util.IllegalFormatException;
import java.util.Locale;

import android.util.Log;

/**
 * Log helper: the android.util.Log levels, printf-style variants and stack trace output.
 */
public class DebugLog {
	/**
	 * Compile-time constants, so when set to false the guarded calls, including their formatting,
	 * are dropped from the compiled code.
	 */
	public static final boolean ENABLE_VERBOSE = true;
	public static final boolean ENABLE_DEBUG = true;

	private static final String TAG_STACK = "DebugLog";

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		if (ENABLE_VERBOSE) Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (ENABLE_VERBOSE) Log.v(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		if (ENABLE_DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (ENABLE_DEBUG) Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void vfmt(String tag, String fmt, Object... args) {
		// Formatting happens inside the guard, so a disabled level builds no string.
		if (ENABLE_VERBOSE) Log.v(tag, format(fmt, args));
	}

	public static void dfmt(String tag, String fmt, Object... args) {
		if (ENABLE_DEBUG) Log.d(tag, format(fmt, args));
	}

	public static void ifmt(String tag, String fmt, Object... args) {
		Log.i(tag, format(fmt, args));
	}

	public static void wfmt(String tag, String fmt, Object... args) {
		Log.w(tag, format(fmt, args));
	}

	public static void efmt(String tag, String fmt, Object... args) {
		Log.e(tag, format(fmt, args));
	}

	public static void printStackTrace(Throwable e) {
		if (e != null) Log.w(TAG_STACK, e.toString(), e);
	}

	/**
	 * Logs the chain of causes, innermost last, one line each.
	 */
	public static void printCause(Throwable e) {
		Throwable cause = e;
		while (cause != null) {
			Log.w(TAG_STACK, "caused by: " + cause);
			// Stops on a throwable whose getCause returns itself, which would otherwise repeat
			// forever; A caused by B logs two lines.
			if (cause.getCause() == cause)
				break;
			cause = cause.getCause();
		}
	}

	/**
	 * A log line must not throw: a format that does not match its arguments is logged as is,
	 * followed by the arguments.
	 */
	private static String format(String fmt, Object... args) {
		if (fmt == null)
			return "null";
		// With no arguments the format is returned unchanged, so a lone "%" in a plain message
		// isn't read as a specifier.
		if (args == null || args.length == 0)
			return fmt;
		try {
			// Locale.US keeps numbers in ASCII digits with "." whatever the device locale.
			return String.format(Locale.US, fmt, args);
		} catch (IllegalFormatException e) {
			// Fallback text, e.g. format "id=%d" with argument "x" fails and yields "id=%d x".
			StringBuilder sb = new StringBuilder(fmt);
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
	}
}
