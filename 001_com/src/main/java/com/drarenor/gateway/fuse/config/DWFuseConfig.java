package com.drarenor.gateway.fuse.config;

import io.prometheus.client.CollectorRegistry;

/**
 * Settings of one circuit, named by bound, group and api. Calls with the same name share one
 * circuit and one limit; the settings of the first call that uses the name hold.
 */
public abstract class DWFuseConfig {

    /** Server errors in a row that open the circuit. */
    public static final int DEFAULT_FAILURE_THRESHOLD = 5;
    /** Milliseconds the circuit stays open before a trial call goes through. */
    public static final long DEFAULT_WAIT_DURATION = 30000L;
    /** Calls allowed at the same time, the size of the callers' connection pools. */
    public static final int DEFAULT_MAX_CONCURRENT_CALLS = 500;

    private final String bound;
    private final String group;
    private final String api;
    private final int failureThreshold;
    private final long waitDuration;
    private final int maxConcurrentCalls;
    /**
     * Not final and not part of the name, so configs sharing a circuit may count into different
     * registries.
     */
    private CollectorRegistry collectorRegistry;

    /**
     * Values are not checked here. DWCircuit reads a threshold or limit of 0 or less as turned
     * off.
     */
    protected DWFuseConfig(String bound, String group, String api, int failureThreshold, long waitDuration,
            int maxConcurrentCalls) {
        this.bound = bound;
        this.group = group;
        // A null api becomes "", so the name reads "outbound:group:" and matches create(group).
        this.api = api == null ? "" : api;
        this.failureThreshold = failureThreshold;
        this.waitDuration = waitDuration;
        this.maxConcurrentCalls = maxConcurrentCalls;
    }

    public String getName() {
        // bound:group:api, for example "inbound:order:create". Equal names share one circuit
        // whatever their other settings are.
        return bound + ":" + group + ":" + api;
    }

    public String getBound() {
        return bound;
    }

    public String getGroup() {
        return group;
    }

    public String getApi() {
        return api;
    }

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public long getWaitDuration() {
        return waitDuration;
    }

    public int getMaxConcurrentCalls() {
        return maxConcurrentCalls;
    }

    public CollectorRegistry getCollectorRegistry() {
        return collectorRegistry;
    }

    /**
     * @param collectorRegistry where the calls are counted; null counts nothing
     */
    public void setCollectorRegistry(CollectorRegistry collectorRegistry) {
        this.collectorRegistry = collectorRegistry;
    }
}
