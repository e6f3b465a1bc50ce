package com.drarenor.gateway.service.permission.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * aes加密解密
 **/
public final class AESUtil {

    /**
     * 加密算法类型
     */
    private static final String DEFAULT_ALGORITHM = "AES";
    /**
     * 加密密钥
     */
    private static final String DEFAULT_SECRET_KEY = "<AES_SECRET_KEY>";
    /**
     * 填充算法
     */
    private static final String PADDING = "AES/CBC/PKCS5Padding";
    /**
     * 加密编码默认使用的字符集
     */
    private static final String DEFAULT_ENCODING = "utf-8";

    /**
     * Every call uses these same IV bytes, so the same content and key always give the same
     * output. The string must stay 16 bytes, the AES block size.
     */
    private static final String IV = "1234567823456789";

    AESUtil() {
    }

    /**
     * AES算法 使用默认加密关键字
     *
     * @param content 需要加密的内容
     * @return 加密后的字符串，base64编码
     * @throws Exception
     */
    public static String encrypt(String content) throws Exception {
        // Output is Base64 of the CBC ciphertext with PKCS5 padding. For example, 10 bytes of
        // content become one 16-byte block, and 16 bytes become two blocks.
        return new Base64().encodeToString(encrypt(content.getBytes(DEFAULT_ENCODING), DEFAULT_SECRET_KEY.getBytes(DEFAULT_ENCODING)));
    }

    /**
     * AES算法
     *
     * @param content 需要加密的内容
     * @param key AES密码
     * @return 加密后的字符串，base64编码
     * @throws Exception
     */
    public static String encrypt(String content, String key) throws Exception {
        // The key's UTF-8 bytes must be 16, 24 or 32 long, otherwise cipher init throws
        // InvalidKeyException.
        return new Base64().encodeToString(encrypt(content.getBytes(DEFAULT_ENCODING), key.getBytes(DEFAULT_ENCODING)));
    }

    /**
     * @param code 需要加密的内容
     * @param key  加密关键字
     * @return byte[] 加密后内容
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static byte[] encrypt(byte[] code, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, DEFAULT_ALGORITHM);
        // A new Cipher is created per call, because Cipher instances keep state and must not be
        // shared across threads.
        Cipher cipher = Cipher.getInstance(PADDING);
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        return cipher.doFinal(code);
    }

    /**
     * AES算法 使用默认加密关键字
     *
     * @param content 需要解密的内容
     * @return String 解密后的字符串
     * @throws Exception
     */
    public static String decrypt(String content) throws Exception {
        // Expects the Base64 text that encrypt produces. The decoding happens inside the
        // byte-level decrypt.
        return new String(decrypt(content.getBytes(DEFAULT_ENCODING), DEFAULT_SECRET_KEY.getBytes(DEFAULT_ENCODING)), DEFAULT_ENCODING);
    }

    /**
     * AES算法
     *
     * @param data 需要解密的内容
     * @param key  AES密码
     * @return String 解密后的字符串
     * @throws Exception
     */
    public static String decrypt(String data, String key) throws Exception {
        return new String(decrypt(data.getBytes(DEFAULT_ENCODING), key.getBytes(DEFAULT_ENCODING)), DEFAULT_ENCODING);
    }

    /**
     * 解密
     *
     * @param src 需要解密的内容
     * @param key 秘密
     * @return byte[] 解密后的内容
     * @throws Exception
     */
    private static byte[] decrypt(byte[] src, byte[] key) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, DEFAULT_ALGORITHM);
        Cipher cipher = Cipher.getInstance(PADDING);
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes(DEFAULT_ENCODING));
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        // Decoding comes after init. A wrong key or damaged text surfaces at doFinal as
        // BadPaddingException or IllegalBlockSizeException.
        final byte[] srcNew = new Base64().decode(src);
        return cipher.doFinal(srcNew);
    }


}
