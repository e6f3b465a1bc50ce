/*
 * Builds the settings of an outbound circuit either from a group, with an optional api, on the
 * default threshold, wait and limit, or from a FuseOutbound annotation.
 */
package com.drarenor.gateway.fuse.config;

import com.drarenor.gateway.fuse.annotation.FuseOutbound;

/**
 * Circuit of calls going out to another server.
 */
public class OutboundConfig extends DWFuseConfig {

    private OutboundConfig(String group, String api, int failureThreshold, long waitDuration, int maxConcurrentCalls) {
        super("outbound", group, api, failureThreshold, waitDuration, maxConcurrentCalls);
    }

    public static OutboundConfig create(String group) {
        // An empty api gives the name outbound:group:, one circuit shared by every call to that
        // group.
        return create(group, "");
    }

    public static OutboundConfig create(String group, String api) {
        // With the defaults, five server errors in a row open the circuit for 30000 ms, and at
        // most 500 calls run at the same time.
        return new OutboundConfig(group, api, DEFAULT_FAILURE_THRESHOLD, DEFAULT_WAIT_DURATION,
                DEFAULT_MAX_CONCURRENT_CALLS);
    }

    public static OutboundConfig create(FuseOutbound fuseOutbound) {
        return new OutboundConfig(fuseOutbound.group(), fuseOutbound.api(), fuseOutbound.failureThreshold(),
                fuseOutbound.waitDuration(), fuseOutbound.maxConcurrentCalls());
    }
}
