/*
 * Stand-in for the io.xjar library: encrypts a stream with a key (the counterpart of XDecryptor).
 */
package io.xjar;

import io.xjar.key.XKey;

import java.io.IOException;
import java.io.InputStream;

public interface XEncryptor {
    InputStream encrypt(XKey key, InputStream in) throws IOException;
}
