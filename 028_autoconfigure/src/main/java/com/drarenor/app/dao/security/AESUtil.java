package com.drarenor.app.dao.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of a data source password kept encrypted in the settings (dbPassword with
 * dbPasswordEncryptionKey): AES/ECB/PKCS5Padding, the key's UTF-8 bytes (16, 24 or 32), the
 * cipher text in Base64.
 */
public final class AESUtil {

	private static final String ALGORITHM = "AES";

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private AESUtil() {
	}

	public static String decode(String encrypted, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key's UTF-8 bytes are used as is, so there must be 16, 24 or 32 of them or init
		// throws.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
		// The Base64 text is trimmed first, so a trailing newline is accepted.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}
}
