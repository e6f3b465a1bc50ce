package com.drarenor.app.serviceclient.rpc.protocol;

import java.net.URI;

/**
 * Where an invocation is sent.
 */
public interface IDWInvTarget {

    /**
     * The base URI; DWHttpRequestConverter adds the message parameters to its query.
     */
    URI getURI();
}
