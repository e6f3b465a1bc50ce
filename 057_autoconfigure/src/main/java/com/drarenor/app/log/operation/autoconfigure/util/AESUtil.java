package com.drarenor.app.log.operation.autoconfigure.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密: 操作日誌資料來源的密碼以 AES 加密並以 Base64 編碼存放, 以設定的 key 解回原文
 */
public final class AESUtil {

    private AESUtil() {
    }

    /**
     * @param content Base64 編碼的密文
     * @param key     AES 密碼(16、24 或 32 個位元組)
     * @return 解密後的字串
     */
    public static String decode(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes are used as is, so non-ASCII characters count several bytes
            // toward the 16, 24 or 32.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Surrounding whitespace is trimmed before Base64 decoding; ECB takes no IV.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(content.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, including bad padding from a wrong key, becomes
            // IllegalArgumentException.
            throw new IllegalArgumentException("AES decode failed: " + e.getMessage(), e);
        }
    }
}
