/*
 * Stand-in for the io.xjar library: a symmetric key with its IV.
 */
package io.xjar.key;

public class XKey {

    private final byte[] encryptKey;
    private final byte[] ivParameter;

    public XKey(byte[] encryptKey, byte[] ivParameter) {
        this.encryptKey = encryptKey;
        this.ivParameter = ivParameter;
    }

    public byte[] getEncryptKey() {
        return encryptKey;
    }

    public byte[] getIvParameter() {
        return ivParameter;
    }
}
