/*
 * Reads resources, raw files and display density from a Context. Most methods return null, 0 or
 * the unconverted input when getResources() yields null. The raw-file and string-element methods
 * combine these lookups with StreamHelper reading and with bounds checks.
 */
package tv.danmaku.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import tv.danmaku.android.util.StreamHelper;

public class ResourcesHelper {

	public static Drawable getDrawable(Context context, int id) {
		Resources res = context.getResources();
		return res == null ? null : res.getDrawable(id);
	}

	public static int getColor(Context context, int id) {
		Resources res = context.getResources();
		return res == null ? 0 : res.getColor(id);
	}

	public static ColorStateList getColorStateList(Context context, int id) {
		Resources res = context.getResources();
		return res == null ? null : res.getColorStateList(id);
	}

	public static InputStream getInputStreamFromRawFile(Context context, int raw) {
		return context.getResources().openRawResource(raw);
	}

	/**
	 * The finally block closes the raw stream even when reading throws; the text returned is
	 * whatever StreamHelper.readStreamLineByLine produces.
	 */
	public static String getTextFromRawFile(Context context, int raw) {
		InputStream inputStream = context.getResources().openRawResource(raw);
		try {
			return StreamHelper.readStreamLineByLine(inputStream);
		} finally {
			StreamHelper.closeStream(inputStream);
		}
	}

	/**
	 * defaultVal is returned only when no Resources object exists; a missing id is not caught
	 * here.
	 */
	public static int getInteger(Context context, int id, int defaultVal) {
		Resources res = context.getResources();
		return res != null ? res.getInteger(id) :  defaultVal;
	}

	public static int[] getIntArray(Context context, int id) {
		Resources res = context.getResources();
		return res == null ? null : res.getIntArray(id);
	}

	public static String[] getStringArray(Context context, int id) {
		Resources res = context.getResources();
		return res == null ? null : res.getStringArray(id);
	}

	/**
	 * Returns null for a negative index, a missing array or an index past the end; for a
	 * three-element array, index 2 gives the last string and index 3 gives null.
	 */
	public static String getStringArrayElement(Context context, int id, int index) {
		String result = null;
		if (index >= 0) {
			String[] array = getStringArray(context, id);
			result = array != null && index < array.length ?
					array[index] : null;
		}

		return result;
	}

	/**
	 * Divides by the display density, so 30 px at density 2.0 becomes 15 dp; without Resources,
	 * the value comes back unchanged.
	 */
	public static float px2dp(Context context, float px) {
		Resources res = context.getResources();
		float dp = res != null ?
								px / res.getDisplayMetrics().density :
								 px;
		return dp;
	}

	/**
	 * Works as the inverse of px2dp: 15 dp at density 2.0 becomes 30 px.
	 */
	public static float dp2px(Context context, float dp) {
		Resources res = context.getResources();
		float px = res != null ? dp * res.getDisplayMetrics().density :
								 dp;
		return px;
	}

	public static String getString(Context context, int stringResId) {
		Resources res = context.getResources();
		return res == null ? null : res.getString(stringResId);
	}
}
