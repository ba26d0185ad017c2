package tv.danmaku.android.util;

import java.util.Random;

public class RandomHelper {

	/**
	 * 返回32位随机整数，范围随机
	 */
	public static int getRandomInt() {
		// Uses a default-seeded generator, so calls within the same millisecond return
		// independent values.
		Random random = new Random();
		return random.nextInt();
	}
	
	/**
	 * 返回随机的浮点数
	 */
	public static float getRandomFloat() {
		Random random = new Random();
		return random.nextFloat();
	}
	
}
