/*
 * Two MD5 helpers that render the digest as lower-case hex, two digits per byte. getDigestForAlias
 * hashes the decimal text of a fixed offset plus the member id, and getDigest hashes a given
 * string. Both take string bytes in the platform default charset.
 */
package tv.danmaku.bili.api2.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /**
     * Added to the member id in long arithmetic, which wraps silently on overflow.
     */
    private static long KEY = 1683837087591611009L;

    public static String getDigestForAlias(long mid) {
        String target = String.valueOf(KEY + mid);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(target.getBytes());

            StringBuffer stringBuffer = new StringBuffer();
            byte[] bytes = messageDigest.digest();
            for (int offset = 0; offset < bytes.length; offset++) {
                int i = bytes[offset] & 0XFF;
                // toHexString gives one digit for values 0..15, so a "0" is prepended; 0x05
                // becomes "05".
                if (i < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(i));
            }
            target = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }

        // If MD5 is unavailable, the undigested decimal string is returned instead.
        return target;
    }

    public static String getDigest(String source) {
        // Returned unchanged if MD5 is unavailable; at 36 characters it is longer than a real
        // 32-character digest.
        String target = "000000000000000000000000000000000000";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(source.getBytes());

            StringBuffer stringBuffer = new StringBuffer();
            byte[] bytes = messageDigest.digest();
            for (int offset = 0; offset < bytes.length; offset++) {
                int i = bytes[offset] & 0XFF;
                if (i < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(i));
            }
            target = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }

        return target;
    }
}
