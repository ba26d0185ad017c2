/*
 * Converts Calendar day-of-week values, which run from SUNDAY to SATURDAY, into zero-based indices
 * with Sunday as 0 and Saturday as 6. A null calendar means the current date.
 */
package tv.danmaku.android;

import android.support.v4.util.LongSparseArray;

import java.util.Calendar;

public class CalendarHelper {
	private static final LongSparseArray<Integer> WEEK_DAY_MAP = new LongSparseArray<Integer>() {
		{
			put((long) Calendar.SUNDAY, 0);
			put((long) Calendar.MONDAY, 1);
			put((long) Calendar.TUESDAY, 2);
			put((long) Calendar.WEDNESDAY, 3);
			put((long) Calendar.THURSDAY, 4);
			put((long) Calendar.FRIDAY, 5);
			put((long) Calendar.SATURDAY, 6);
		}
	};

	public static int getWeekDay_ZeroBased(Calendar cal) {
		return getWeekDay(cal, WEEK_DAY_MAP);
	}

	/**
	 * Returns the raw Calendar constant, for example Calendar.MONDAY, and takes today from the
	 * default Calendar instance when cal is null.
	 */
	public static int getWeekDay(Calendar cal) {
		return cal != null ? cal.get(Calendar.DAY_OF_WEEK) : Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	// weekDayMap is not used; the built-in zero-based map is always applied
	public static int getWeekDay(Calendar cal, LongSparseArray<Integer> weekDayMap) {
		return WEEK_DAY_MAP.get((long) getWeekDay(cal));
	}
}
