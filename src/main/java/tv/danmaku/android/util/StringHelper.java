/*
 * Small null-handling helpers for strings, plus a copy routine chosen by platform API level.
 */
package tv.danmaku.android.util;

import android.content.Context;

import tv.danmaku.android.BuildHelper;

public class StringHelper {
	
	public static String dup(String origin) {
		if (BuildHelper.isApi9_GingerBreadOrLater()) {
			return new String(origin);
		} else {
			// Below API 9 the copy round-trips through the platform default charset; a null origin
			// throws on either path.
			return new String(origin.getBytes());
		}
	}
	
	/**
	 * 保证得到的字符串不为null
	 */
	public static String notNullString(String target) {
		String result;
		if (target == null) {
			result = "";
		} else {
			result = target;
		}
		return result;
	}
	
	/**
	 * 得到非null的字符串
	 */
	public static String notEmptyString(String target, String what) {
		String result;
		// Only null is replaced; an empty target is returned as is.
		if (target == null) {
			result = what;
		} else {
			result = target;
		}
		return result;
	}
	
	/**
	 * 得到非null的字符串
	 */
	public static String notEmptyString(Context context, String target, int resId) {
		String result;
		if (target == null) {
			result = context.getString(resId);
		} else {
			result = target;
		}
		return result;
	}
}
