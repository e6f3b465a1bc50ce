/*
 * Turns a text into the printable form of its MD5 hash in one static call, keeping no state
 * between calls.
 */
package com.drarenor.app.eai.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text (UTF-8) as 32 lower-case hex digits.
 */
public class MD5 {

    public static String generate(String text) throws NoSuchAlgorithmException {
        // A null text fails with NullPointerException at getBytes; for any other text the digest
        // is 16 bytes.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest) {
            // %02x gives each byte two digits, with a leading zero and as unsigned: byte 10
            // becomes 0a and byte -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
