package com.drarenor.app.serviceclient.rpc;

import java.util.Map;

/**
 * What an invocation carries: headers, query parameters and the entity (the body).
 */
public interface IDWInvMessage {

    Map<String, String> getHeaders();

    /**
     * DWHttpRequestConverter sends these as query parameters and skips a null map.
     */
    Map<String, Object> getParameters();

    Object getEntity();
}
