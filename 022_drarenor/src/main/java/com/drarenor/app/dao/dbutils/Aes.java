/*
 * Derives an AES key from the configured appId and uses it to decrypt hex-encoded ciphertext into
 * a UTF-8 string. getKey upper-cases the first and last characters of appId, swaps them and hashes
 * the result twice with md5. decrypt turns the hex input into bytes, folds that hash text into a
 * 16-byte key and runs the cipher.
 */
package com.drarenor.app.dao.dbutils;

import com.drarenor.app.common.DWApplicationConfigUtils;

import jakarta.xml.bind.DatatypeConverter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Aes {

    /**
     * Calls getProperty each time it runs. A null or blank appId raises IllegalArgumentException,
     * and the value needs at least two characters. For "abc", first is "A", middle "b" and last
     * "C", giving "CbA"; the result is the MD5 hex of the MD5 hex of "CbA".
     */
    public static String getKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String appId = DWApplicationConfigUtils.getProperty("appId","");
        if(StringUtils.isBlank(appId)){
            throw new IllegalArgumentException("no appId");
        }
        String first = appId.substring(0, 1).toUpperCase();
        String middle = appId.substring(1, appId.length() - 1);
        String last = appId.substring(appId.length() - 1, appId.length()).toUpperCase();
        String key = last + middle + first;
        String onceMd5 = md5(key);
        String twiceMd5 = md5(onceMd5);
        return twiceMd5;
    }

    public static String decrypt(String encryptStr)
        throws IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException {
        // Expects an even-length hex string. Each pair of digits becomes one byte, with the first
        // digit shifted into the high four bits, so "4F" becomes 0x4F; an odd length fails at
        // charAt(i + 1).
        int length = encryptStr.length();
        byte[] encryptedBytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            encryptedBytes[i / 2] = (byte)
                ((Character.digit(encryptStr.charAt(i), 16) << 4) + Character.digit(encryptStr.charAt(i + 1), 16));
        }
        // fold the key bytes into a 16-byte AES key
        byte[] byteKey = new byte[16];
        int index = 0;
        String key = getKey();
        // The 32 hex characters of the key wrap around the 16 slots, so slot 0 holds character 0
        // XOR character 16, slot 1 holds character 1 XOR character 17, and so on.
        for (byte kb : key.getBytes("UTF-8")) {
            byteKey[index++ % 16] ^= kb;
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(byteKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // Input made with a different key, or a bad length, can surface as the declared
        // BadPaddingException or IllegalBlockSizeException instead of a return value.
        byte[] utf8 = cipher.doFinal(encryptedBytes);
        String dec = new String(utf8, "UTF-8");
        return dec;
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns the 16-byte digest as 32 upper-case hex
     * characters; getKey chains this twice.
     */
    private static String md5(String md5Str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(md5Str.getBytes("UTF-8"));
        byte[] digest = messageDigest.digest();
        String md5 = DatatypeConverter.printHexBinary(digest).toUpperCase();
        return md5;
    }
}
