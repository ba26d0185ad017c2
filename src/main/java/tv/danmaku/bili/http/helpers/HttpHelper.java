/*
 * Helpers for HTTP status and byte-range headers: a 2xx success test, a builder for an open-ended
 * Range request header, and parsers that turn a Content-Range header into an HttpByteRange. Both
 * parsers log parse errors and return null instead of throwing, so callers only need a null check.
 */
package tv.danmaku.bili.http.helpers;

import android.text.TextUtils;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

import tv.danmaku.android.util.DebugLog;

public class HttpHelper {

	public static final int HTTP_200_OK = 200;
	public static final int HTTP_300_MULTIPLE_CHOICES = 300;

	/**
	 * Accepts 200 through 299 inclusive; for example 204 gives true and 300 gives false.
	 */
	public static boolean isSuccess(int statusCode) {
		return statusCode >= HTTP_200_OK && statusCode < HTTP_300_MULTIPLE_CHOICES;
	}

	public static final String HTTP_HEADER__USER_AGENT = "User-Agent";
	public static final String HTTP_HEADER__ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HTTP_HEADER__CONNECTION = "Connection";
	public static final String HTTP_HEADER__RANGE = "Range";

	/**
	 * Asks for everything from start to the end of the resource; start 1024 gives "bytes=1024-".
	 * Locale.US keeps the digits ASCII on any device locale.
	 */
	public static BasicHeader makeHeaderRange(long start) {
		String value = String.format(Locale.US, "bytes=%d-", start);
		return new BasicHeader(HTTP_HEADER__RANGE, value);
	}

	/**
	 * Returns null when the response has no Content-Range header or when the header cannot be
	 * parsed.
	 */
	public static HttpByteRange retrieveHeaderByteRange(HttpResponse response) {
		HttpByteRange range = null;
		try {
			Header contentRange = response.getFirstHeader("Content-Range");
			if (contentRange != null) {
				range = retrieveHeaderByteRange(contentRange);
			}
		} catch (HttpByteRange.UnsupportedRangeFormatException e) {
			DebugLog.printStackTrace(e);
		} catch (HttpByteRange.RangeFormatException e) {
			DebugLog.printStackTrace(e);
		} catch (NumberFormatException e) {
			DebugLog.printStackTrace(e);
		}
		return range;
	}

	/**
	 * Returns null for a null header or an empty value, and also when
	 * HttpByteRange.parseContentRange rejects the value.
	 */
	public static HttpByteRange retrieveHeaderByteRange(Header contentRange) {
		HttpByteRange range = null;
		try {
			if (contentRange != null) {
				String value = contentRange.getValue();
				if (!TextUtils.isEmpty(value)) {
					range = HttpByteRange.parseContentRange(value);
				}
			}
		} catch (HttpByteRange.UnsupportedRangeFormatException e) {
			DebugLog.printStackTrace(e);
		} catch (HttpByteRange.RangeFormatException e) {
			DebugLog.printStackTrace(e);
		} catch (NumberFormatException e) {
			DebugLog.printStackTrace(e);
		}
		return range;
	}
}
