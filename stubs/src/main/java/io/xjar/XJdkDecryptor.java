/*
 * Stand-in for the io.xjar library: decryption with the JDK's javax.crypto Cipher.
 */
package io.xjar;

import io.xjar.key.XKey;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class XJdkDecryptor implements XDecryptor {

    private final String algorithm;

    public XJdkDecryptor(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public InputStream decrypt(XKey key, InputStream in) throws IOException {
        return new CipherInputStream(in, XKit.cipher(algorithm, Cipher.DECRYPT_MODE, key));
    }
}
