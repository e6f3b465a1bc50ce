// Stand-in for the maker's processor library (com.drarenor.processor): which cloud's queue endpoint a
// TLS connection goes to. Both trust the JDK's default trust store.
package com.drarenor.processor.enums;

public enum KeyStoreEnum {
    ALIYUN,
    AZURE
}
