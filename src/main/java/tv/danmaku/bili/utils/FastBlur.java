package tv.danmaku.bili.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a horizontal and vertical box blur (close to a Gaussian of
 * the given radius).
 */
public class FastBlur {
	private static final int PASSES = 3;

	/**
	 * Returns the blurred bitmap: the given one itself when canReuseInBitmap and it is mutable,
	 * else a copy. A radius below 1 returns the bitmap unchanged.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1)
			return bitmap;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < PASSES; ++i) {
			boxBlur(pixels, temp, w, h, radius, true);
			boxBlur(temp, pixels, w, h, radius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One box blur pass along rows (horizontal) or columns, each channel averaged over
	 * 2 * radius + 1 pixels, edges clamped.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; ++line) {
			int base = horizontal ? line * w : line;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; ++k) {
				int p = in[base + clamp(k, length) * step];
				sa += p >>> 24;
				sr += (p >> 16) & 0xFF;
				sg += (p >> 8) & 0xFF;
				sb += p & 0xFF;
			}
			for (int x = 0; x < length; ++x) {
				out[base + x * step] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
				int pOut = in[base + clamp(x - radius, length) * step];
				int pIn = in[base + clamp(x + radius + 1, length) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
				sg += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
				sb += (pIn & 0xFF) - (pOut & 0xFF);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
