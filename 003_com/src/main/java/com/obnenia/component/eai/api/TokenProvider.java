package com.obnenia.component.eai.api;

/**
 * parameter/environment config provider
 * it would be convert into implemented bean of spring context
 */
public interface TokenProvider {
    /**
     *
     * @return token
     */
    String get();
}
