package com.drarenor.gateway.fuse.exception;

/**
 * Thrown instead of running the fuse while its circuit is open.
 */
public class DWBrokenCircuitException extends Exception {

    /**
     * Checked, so an outer circuit catches it and counts it as an other error.
     */
    public DWBrokenCircuitException(String message) {
        super(message);
    }
}
