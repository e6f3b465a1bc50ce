/*
 * Supplies the maximum idle time for the fuse's HTTP client connections.
 */
package com.obnenia.component.eai.api;

public interface EaiFusePropertiesProvider {
    long getHttpClientConnectionMaxIdleTime();
}
