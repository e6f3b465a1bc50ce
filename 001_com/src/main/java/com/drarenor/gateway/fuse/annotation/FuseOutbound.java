package com.drarenor.gateway.fuse.annotation;

import com.drarenor.gateway.fuse.config.DWFuseConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the outbound calls of a service method through a circuit named by group and api.
 * A threshold or limit of 0 or less turns that rule off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FuseOutbound {

    /**
     * Together with the outbound bound, group and api name the circuit. Methods with the same pair
     * share one circuit.
     */
    String group();

    String api();

    int failureThreshold() default DWFuseConfig.DEFAULT_FAILURE_THRESHOLD;

    /** milliseconds */
    long waitDuration() default DWFuseConfig.DEFAULT_WAIT_DURATION;

    /**
     * Calls beyond this number running at once fail immediately with DWOverLimitException.
     */
    int maxConcurrentCalls() default DWFuseConfig.DEFAULT_MAX_CONCURRENT_CALLS;
}
