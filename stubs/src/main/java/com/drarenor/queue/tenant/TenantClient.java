// Stand-in for the maker's queue client library (com.drarenor.queue): where the tenant processor is, and how to reach it.
package com.drarenor.queue.tenant;

import com.drarenor.processor.enums.KeyStoreEnum;

public class TenantClient {

    private final String host;
    private final int retryTimes;
    private final long retryIntervalSec;
    private boolean tls;

    private TenantClient(String host, int retryTimes, long retryIntervalSec) {
        this.host = host;
        this.retryTimes = retryTimes;
        this.retryIntervalSec = retryIntervalSec;
    }

    public static TenantClient init(String host) {
        return init(host, 3, 5);
    }

    public static TenantClient init(String host, int retryTimes, long retryIntervalSec) {
        return new TenantClient(host, retryTimes, retryIntervalSec);
    }

    /** Reaches the tenant processor over TLS (the JDK's default trust store) from now on. */
    public void openSSL(KeyStoreEnum keyStore) {
        this.tls = true;
    }

    public String getBaseUrl() {
        return (tls ? "https://" : "http://") + host;
    }
}
