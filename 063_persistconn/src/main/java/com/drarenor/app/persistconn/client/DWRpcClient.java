package com.drarenor.app.persistconn.client;

/**
 * A client that calls a service (locally, over HTTP or over the queue) and returns its result as a
 * string.
 */
public abstract class DWRpcClient extends DWPersistconnClient {

    /**
     * Redeclared abstract with a String result, so every RPC client must supply the call and
     * return the reply as text.
     */
    @Override
    public abstract String invoke() throws Exception;
}
