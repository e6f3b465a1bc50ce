/*
 * Serializable holder of one API endpoint's request shape and two response shapes, one for success
 * and one for failure.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * MCDataMetadata
 * Data metadata definition of API end points
 */

public class MCDataMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private MCRequest request;

    /**
     * Body and header shape returned when the call succeeds.
     */
    private MCResponse responseSuccess;

    /**
     * Separate shape for the failure response, so success and error payloads can differ.
     */
    private MCResponse responseFailed;

    /**
     * The only constructor requires all three parts, though any of them may be passed as null.
     */
    public MCDataMetadata(MCRequest request, MCResponse responseSuccess, MCResponse responseFailed) {
        this.request = request;
        this.responseSuccess = responseSuccess;
        this.responseFailed = responseFailed;
    }

    public MCRequest getRequest() {
        return request;
    }

    public void setRequest(MCRequest request) {
        this.request = request;
    }

    public MCResponse getResponseSuccess() {
        return responseSuccess;
    }

    public void setResponseSuccess(MCResponse responseSuccess) {
        this.responseSuccess = responseSuccess;
    }

    public MCResponse getResponseFailed() {
        return responseFailed;
    }

    public void setResponseFailed(MCResponse responseFailed) {
        this.responseFailed = responseFailed;
    }
}
