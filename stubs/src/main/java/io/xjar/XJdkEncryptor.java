/*
 * Stand-in for the io.xjar library: encryption with the JDK's javax.crypto Cipher.
 */
package io.xjar;

import io.xjar.key.XKey;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class XJdkEncryptor implements XEncryptor {

    private final String algorithm;

    public XJdkEncryptor(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public InputStream encrypt(XKey key, InputStream in) throws IOException {
        return new CipherInputStream(in, XKit.cipher(algorithm, Cipher.ENCRYPT_MODE, key));
    }
}
