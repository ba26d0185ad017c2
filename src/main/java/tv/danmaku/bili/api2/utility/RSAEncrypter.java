/*
 * RSA helpers over Base64 text. They encrypt a string with an X.509-encoded public key using
 * PKCS#1 v1.5 padding, sign a string with a PKCS#8 private key under SHA1withRSA, and verify such
 * a signature. Two public keys are held as Base64 constants. Each method catches every exception
 * and reports failure as null or false instead of throwing.
 */
package tv.danmaku.bili.api2.utility;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import tv.danmaku.android.util.DebugLog;

public class RSAEncrypter {

    public static final String ALI_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
    public static final String MY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9GZDlHEnVjz4U/whASjjYoorJX0CRTYArdFzjb1Py9Tfqk7VWoD6CXvbL345fOAeC1R1giGaZicrQgnYo04/IyKwvvPwvEt3JrgWM2VBM4ILcs51v98irTgXNP4dVsS7X/vsGYgDXKyCNWp4WXkjAkT514DAt19dpfjuXGhL/IwIDAQAB";

    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(String plain, String encodedPEM) {
        byte[] encryptedBytes = null;
        try {
            byte[] encodedBytes = null;
            // The argument must be the bare Base64 body of the key. A PEM header line would fail
            // to decode, and the method would return null.
            encodedBytes = Base64.decode(encodedPEM.getBytes(), Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encodedBytes);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // plain is turned into bytes with the default charset. PKCS#1 padding caps input at
            // the key size minus 11 bytes, e.g. 117 bytes for a 1024-bit key; longer input throws
            // inside the try and yields null.
            encryptedBytes = cipher.doFinal(plain.getBytes());
        } catch (Exception e) {
        }

        return encryptedBytes;
    }

    /**
     * Base64.DEFAULT wraps lines at 76 characters and ends with a newline. Callers that need a
     * single line must strip these.
     */
    public static String encryp2Base64(String plain, String encodedPEM) {
        byte[] encryptedBytes = encrypt(plain, encodedPEM);
        if (null != encryptedBytes)
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        else
            return null;
    }

    /**
     * privateKey is Base64 of a PKCS#8 DER key, and content is hashed as UTF-8. On any failure the
     * stack trace is printed and null is returned.
     */
    public static String sign(String content, String privateKey) {
        String encodedSign = null;
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
                    Base64.decode(privateKey, Base64.DEFAULT));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initSign(priKey);
            signature.update(content.getBytes("UTF-8"));

            byte[] signed = signature.sign();

            encodedSign = Base64.encodeToString(signed, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedSign;
    }

    /**
     * The content must be given in the same UTF-8 text that was signed. Malformed keys or
     * signatures return false, the same as a signature that does not match.
     */
    public static boolean doCheck(String content, String sign, String publicKey) {
        boolean checkedOK = false;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey pubKey = keyFactory
                    .generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initVerify(pubKey);
            signature.update(content.getBytes("UTF-8"));

            checkedOK = signature
                    .verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }

        return checkedOK;
    }
}
