/*
 * Extracts 8-bit channels from a packed ARGB int, masking off alpha, and computes integer-weighted
 * luminance without floating point.
 */
package tv.danmaku.android.util;

public class GrayFastHelper {
	
	/**
	 * 得到RGB32的Red值，(100%) Range: 0~255
	 */
	public static int getRedFromRGB32(int color) {
		return (color & 0x00ff0000) >> 16;
	}
	
	/**
	 * 得到RGB32的Green值，(100%) Range: 0~255
	 */
	public static int getGreenFromRGB32(int color) {
		return (color & 0x0000ff00) >> 8;
	}
	
	/**
	 * 得到RGB32的Blue值, (100%) Range: 0~255
	 */
	public static int getBlueFromRGB32(int color) {
		return (color & 0x000000ff);
	}
	
	/**
	 * 0.299 R + 0.587 G + 0.114 B (=100%)，放大1000倍，最后的500用于四舍五入
	 * 尽可能不用double
	 * 
	 * Range: 0~255 * 1000
	 */
	public static int getGray1000FromRGB32(int color) {
		// Divide by 1000 for a rounded 0..255 gray: white gives 255*1000 + 500 = 255500, which
		// divides to 255.
		return getRedFromRGB32(color) * 299 + getGreenFromRGB32(color) * 587 + getBlueFromRGB32(color) * 114 + 500;
	}
	
	/**
	 * 精度较低，不需要精度的情况下，推荐使用这个
	 * 
	 * Range: 0~255 << 7
	 */
	public static int getGrayLeftShifted7FromRGB32(int color) {
		// The weights 38 + 75 + 15 sum to 128, so white gives 255*128 = 32640, and >>7 brings it
		// back into 0..255.
		return getRedFromRGB32(color) * 38 + getGreenFromRGB32(color) * 75 + getBlueFromRGB32(color) * 15;
	}
	
	/**
	 * Range: 0~255
	 */
	public static int getGrayFromRGB32(int color) {
		return getGrayLeftShifted7FromRGB32(color) >> 7;
	}
	
	
	/**
	 * 灰度（左移7位）低于16384即为暗色
	 */
	public static boolean isDarkGray(int color) {
		// 16384 is 128<<7: mid-gray 0x808080 gives exactly 128*128 = 16384, so gray 128 and above
		// counts as light.
		return (getGrayLeftShifted7FromRGB32(color) < 16384);
	}
}
