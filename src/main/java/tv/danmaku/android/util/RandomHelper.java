package tv.danmaku.android.util;

import java.util.Random;

public class RandomHelper {

	/**
	 * 返回32位随机整数，范围随机
	 */
	public static int getRandomInt() {
		// Seeded with the current time, so calls within the same millisecond return the same
		// value.
		Random random = new Random(System.currentTimeMillis());
		return random.nextInt();
	}
	
	/**
	 * 返回随机的浮点数
	 */
	public static float getRandomFloat() {
		Random random = new Random(System.currentTimeMillis());
		return random.nextFloat();
	}
	
}
