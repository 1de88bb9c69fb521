/*
 * Decrypts AES/CBC/PKCS7Padding data with a fixed 16-byte IV. It also derives a 32-byte key as the
 * SHA-256 of a string built from the app's version code. getUserKey feeds deriveKey, and its
 * result is meant as the key argument of decrypt.
 */
package com.callarel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugLogger;

public final class CipherUtil {

    /**
     * 用指定的key进行数据解密
     */
    public static String decrypt(byte[] key, byte[] data) throws Exception {
        // Only data encrypted with this same IV decrypts correctly.
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        SecretKeySpec skey = new SecretKeySpec(key,
                "AES/CBC/PKCS7Padding");
        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        dcipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

        // Padding or key mismatches make doFinal throw, and the exception reaches the caller.
        byte[] clearbyte = dcipher.doFinal(data);
        // Bytes are turned into text with the platform default charset.
        return new String(clearbyte);
    }

    private static byte[] deriveKey(String str) throws Exception {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.logError(CipherUtil.class, "sha256hash error", e);
        }
        sha256.reset();
        return sha256.digest(str.getBytes("UTF-8"));
    }
    
    public static byte[] getUserKey() throws Exception{
        // The key depends on versionCode, so builds with different version codes derive different
        // keys.
        return deriveKey(String.format("/user/show/%s", DeviceInfo.versionCode));
    }

}
