/*
 * Keeps one process-wide idle-time limit for HTTP client connections, starting at 10000, in a
 * mutable static field that any caller may change.
 */
package com.drarenor.app.eai;

public class DWEAIFuseProperties {
    private static long HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME = 10000;

    public static void setHttpClientConnectionMaxIdleTime(long maxIdleTime) {
        HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME = maxIdleTime;
    }

    public static long getHttpClientConnectionMaxIdleTime() {
        return HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME;
    }
}
