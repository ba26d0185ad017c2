/*
 * Measures wall-clock milliseconds from a mark set at construction; count leaves the mark, while
 * countAndNext returns the lap and moves the mark to now.
 */
package tv.danmaku.android.util;

public class TimeCounter {
	private long mStart;
	
	/**
	 * 
	 * 构造函数，开始计时
	 * 
	 */
	public TimeCounter() {
		start();
	}
	
	/**
	 * 开始计时，重置开始计时的时间
	 */
	public final long start() {
		mStart = System.currentTimeMillis();
		return mStart;
	}
	
	/**
	 * 以开始时间为基准进行计时，不改动开始时间
	 */
	public final long count() {
		long current = System.currentTimeMillis();
		return current - mStart;
	}
	
	/**
	 * 以上次开始或步进的时间点为基准，步进时间点到当前时间点，并返回时间差
	 */
	public final long countAndNext() {
		long current = System.currentTimeMillis();
		long diff =  current - mStart;
		mStart = current;
		
		return diff;
	}
}
