package tv.danmaku.bili.utils;

/**
 * Lower-case hex text of bytes.
 */
public class HexHelper {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] bytes) {
		return toHex(bytes, bytes.length);
	}

	/**
	 * Hex of the first length bytes.
	 */
	public static String toHex(byte[] bytes, int length) {
		char[] out = new char[length * 2];
		for (int i = 0; i < length; ++i) {
			int b = bytes[i] & 0xFF;
			out[i * 2] = DIGITS[b >>> 4];
			out[i * 2 + 1] = DIGITS[b & 0x0F];
		}
		return new String(out);
	}
}
