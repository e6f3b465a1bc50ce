/*
 * Stand-in for the io.xjar library: decrypts a stream with a key.
 */
package io.xjar;

import io.xjar.key.XKey;

import java.io.IOException;
import java.io.InputStream;

public interface XDecryptor {
    InputStream decrypt(XKey key, InputStream in) throws IOException;
}
