/*
 * Runtime checks that throw AssureException with a short fixed message when a value is null,
 * false, or an empty string, collection or array; throwMessage throws with the caller's own
 * message.
 */
package tv.danmaku.android.util;

import java.util.Collection;

import android.text.TextUtils;

/**
 * 断言: a failed check throws AssureException (a RuntimeException).
 */
public class Assure {

	public static void checkNotNull(Object obj) {
		if (obj == null)
			throw new AssureException("null object");
	}

	public static void checkTrue(boolean value) {
		if (!value)
			throw new AssureException("expected true");
	}

	public static void checkNotEmptyString(String str) {
		if (TextUtils.isEmpty(str))
			throw new AssureException("empty string");
	}

	public static void checkNotEmptyCollection(Collection<?> collection) {
		// A null collection counts as empty, the same as one with no elements; checkNotEmptyArray
		// treats null the same way.
		if (collection == null || collection.isEmpty())
			throw new AssureException("empty collection");
	}

	public static void checkNotEmptyArray(Object[] array) {
		if (array == null || array.length == 0)
			throw new AssureException("empty array");
	}

	public static void throwMessage(String message) {
		throw new AssureException(message);
	}
}
