/*
 * Wraps the fuse's result, which may be null; the no-argument form leaves it null.
 */
package com.drarenor.gateway.fuse.execute;

/**
 * The value a fuse returned.
 */
public class DWFuseReturnResponse<T> {

    private T response;

    public DWFuseReturnResponse() {
    }

    public DWFuseReturnResponse(T response) {
        this.response = response;
    }

    public T getResponse() {
        return response;
    }
}
