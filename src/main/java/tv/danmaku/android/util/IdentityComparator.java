/*
 * Comparator reporting every pair equal; a stable sort thus keeps the input order.
 */
package tv.danmaku.android.util;

import java.util.Comparator;

/**
 * 把所有元素视为相等的Comparator
 *
 * @param <T>
 */
public class IdentityComparator<T> implements Comparator<T> {

	public IdentityComparator() {
	}

	@Override
	public int compare(Object object1, Object object2) {
		return 0;
	}
}
