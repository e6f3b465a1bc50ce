/*
 * Builds the settings of an inbound circuit from a FuseInbound annotation, using its group, api,
 * threshold, wait and limit as they are.
 */
package com.drarenor.gateway.fuse.config;

import com.drarenor.gateway.fuse.annotation.FuseInbound;

/**
 * Circuit and gate of calls coming in to a service method.
 */
public class InboundConfig extends DWFuseConfig {

    /**
     * Private, so the annotation factory is the only way to build one; the bound is fixed to
     * inbound, which keeps these names apart from outbound ones with the same group and api.
     */
    private InboundConfig(String group, String api, int failureThreshold, long waitDuration, int maxConcurrentCalls) {
        super("inbound", group, api, failureThreshold, waitDuration, maxConcurrentCalls);
    }

    public static InboundConfig create(FuseInbound fuseInbound) {
        return new InboundConfig(fuseInbound.group(), fuseInbound.api(), fuseInbound.failureThreshold(),
                fuseInbound.waitDuration(), fuseInbound.maxConcurrentCalls());
    }
}
