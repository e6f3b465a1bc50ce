/*
 * Stand-in for the io.xjar library: derives a key from a password and builds JDK ciphers.
 * The key and IV are the leading bytes of the password's SHA-512 digest (key first, IV after it).
 */
package io.xjar;

import io.xjar.key.XKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class XKit {

    private XKit() {
    }

    public static XKey key(String algorithm, int keysize, int ivsize, String password) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-512")
                .digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        byte[] key = Arrays.copyOfRange(digest, 0, keysize / 8);
        byte[] iv = Arrays.copyOfRange(digest, keysize / 8, keysize / 8 + ivsize / 8);
        return new XKey(key, iv);
    }

    /** A bare algorithm name ("AES") is used in CBC mode with PKCS5 padding. */
    static Cipher cipher(String algorithm, int mode, XKey key) throws IOException {
        try {
            String transformation = algorithm.contains("/") ? algorithm : algorithm + "/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key.getEncryptKey(), algorithm.split("/")[0]),
                    new IvParameterSpec(key.getIvParameter()));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
