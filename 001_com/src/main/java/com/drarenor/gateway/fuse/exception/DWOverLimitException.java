package com.drarenor.gateway.fuse.exception;

/**
 * Thrown instead of running the fuse when its config already has the most concurrent calls allowed.
 */
public class DWOverLimitException extends Exception {

    /**
     * Checked, so an outer circuit catches it and counts it as an other error.
     */
    public DWOverLimitException(String message) {
        super(message);
    }
}
