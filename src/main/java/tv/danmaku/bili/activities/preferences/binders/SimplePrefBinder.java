/*
 * Wraps one fixed preference key and reads or writes it with the typed SharedPreferences accessor
 * chosen from a value's runtime class.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.Context;
import android.content.SharedPreferences;

public class SimplePrefBinder {
	public static SimplePrefBinder newBinder(String prefKey) {
		return new SimplePrefBinder(prefKey);
	}

	public static SimplePrefBinder newBinder(Context context, int prefKeyResId) {
		return newBinder(context.getString(prefKeyResId));
	}

	private String mPrefKey;

	public SimplePrefBinder(String prefKey) {
		mPrefKey = prefKey;
	}

	/**
	 * defValue must be non-null, because its class picks the getter and it also serves as the
	 * fallback. The supported classes are Boolean, String, Float, Integer and Long; any other
	 * class returns null without reading anything. Example: Integer 3 on a missing key calls
	 * getInt and returns 3.
	 */
	public <T> T getPrefValue(Context context, SharedPreferences pref, T defValue) {
		final String key = getPrefKey();

		T value = null;
		final Class<?> clz = defValue.getClass();
		if (clz == Boolean.class) {
			value = (T) (Boolean) pref.getBoolean(key, (Boolean) defValue);
		} else if (clz == String.class) {
			value = (T) pref.getString(key, (String) defValue);
		} else if (clz == Float.class) {
			value = (T) (Float) pref.getFloat(key, (Float) defValue);
		} else if (clz == Integer.class) {
			value = (T) (Integer) pref.getInt(key, (Integer) defValue);
		} else if (clz == Long.class) {
			value = (T) (Long) pref.getLong(key, (Long) defValue);
		}

		return value;
	}

	/**
	 * Uses the same type dispatch as the read. Each write commits synchronously and returns
	 * commit's result; an unsupported class returns false and writes nothing.
	 */
	public <T> boolean setPrefValue(Context context, SharedPreferences pref, T value) {
		final String key = getPrefKey();
		final Class<?> clz = value.getClass();

		boolean ret = false;
		if (clz == Boolean.class) {
			ret = pref.edit().putBoolean(key, (Boolean) value).commit();
		} else if (clz == String.class) {
			ret = pref.edit().putString(key, (String) value).commit();
		} else if (clz == Float.class) {
			ret = pref.edit().putFloat(key, (Float) value).commit();
		} else if (clz == Integer.class) {
			ret = pref.edit().putInt(key, (Integer) value).commit();
		} else if (clz == Long.class) {
			ret = pref.edit().putLong(key, (Long) value).commit();
		}

		return ret;
	}

	public final String getPrefKey() {
		return mPrefKey;
	}
}
