/*
 * Compares the running platform's API level against fixed bounds, and reports whether the device
 * can run native code of a given ABI.
 */
package tv.danmaku.android;

import android.os.Build;

/**
 * API level and ABI checks.
 */
public class BuildHelper {

	public static boolean isApi9_GingerBreadOrLater() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean isApi10_GingerBreadOrEarlier() {
		return Build.VERSION.SDK_INT <= 10;
	}

	public static boolean isApi11_HoneyCombOrLater() {
		return Build.VERSION.SDK_INT >= 11;
	}

	/**
	 * Both bounds are inclusive, so levels 11, 12 and 13 return true and 14 returns false.
	 */
	public static boolean isApi11_13_HoneyComb() {
		return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13;
	}

	public static boolean isApi11_18_JELLY_BEAN_MR2() {
		return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 18;
	}

	public static boolean isApi13_HoneyCombMr2OrLater() {
		return Build.VERSION.SDK_INT >= 13;
	}

	public static boolean isApi14_IceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isApi16_JellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isApi18_JellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= 18;
	}

	@SuppressWarnings("deprecation")
	public static String get_CPU_ABI() {
		// Gives only the primary ABI; supportAbi also checks the others.
		return Build.CPU_ABI;
	}

	public static boolean supportX86() {
		return supportAbi("x86");
	}

	public static boolean supportARMv7a() {
		return supportAbi("armeabi-v7a");
	}

	public static boolean supportARM() {
		return supportAbi("armeabi");
	}

	public static boolean supportMIPS() {
		return supportAbi("mips");
	}

	/**
	 * Whether the device runs native code of the given ABI (any of its supported ABIs).
	 */
	@SuppressWarnings("deprecation")
	private static boolean supportAbi(String abi) {
		// From API 21, SUPPORTED_ABIS lists every ABI the device runs; older levels only have the
		// primary and secondary fields, which are combined here.
		String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS : new String[] {Build.CPU_ABI, Build.CPU_ABI2};
		if (abis == null)
			return false;
		for (String one : abis) {
			// The comparison ignores case, and calling it on the argument means a null entry
			// simply doesn't match.
			if (abi.equalsIgnoreCase(one))
				return true;
		}
		return false;
	}
}
