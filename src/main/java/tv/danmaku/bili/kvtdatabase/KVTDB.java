package tv.danmaku.bili.kvtdatabase;

/**
 *         Time-stamp table with key-value database
 */
public class KVTDB {

	/**
	 * Wall-clock milliseconds. Stored timestamps and expiry checks all use this clock.
	 */
	public static long getCurrentTimeStamp() {
		return System.currentTimeMillis();
	}
}
