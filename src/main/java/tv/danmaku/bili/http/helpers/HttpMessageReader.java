/*
 * Reads the first header with a given name from an HttpMessage as text or as a long, with
 * shortcuts for Content-Length and Location.
 */
package tv.danmaku.bili.http.helpers;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

import tv.danmaku.android.util.DebugLog;

public class HttpMessageReader {

	/**
	 * Returns null when the message is null, the key is empty, or no such header exists.
	 */
	public static String getStringValue(HttpMessage message, String key) {
		String value = null;
		if (message != null && !TextUtils.isEmpty(key)) {
			Header header = message.getFirstHeader(key);
			if (header != null) {
				value = header.getValue();
			}
		}
		return value;
	}

	/**
	 * Any missing, empty or non-numeric value gives defaultValue; for example "abc" is logged and
	 * the default is returned.
	 */
	public static long getLongValue(HttpMessage message, String key, long defaultValue) {
		long value = defaultValue;
		String tmp = getStringValue(message, key);
		if (!TextUtils.isEmpty(tmp)) {
			try {
				value = Long.valueOf(tmp);
			} catch (NumberFormatException e) {
				DebugLog.printStackTrace(e);
			}
		}
		return value;
	}

	public static long getContentLength(HttpMessage message, long defaultValue) {
		return getLongValue(message, "Content-Length", defaultValue);
	}

	public static String getLocation(HttpMessage message) {
		return getStringValue(message, "Location");
	}
}
