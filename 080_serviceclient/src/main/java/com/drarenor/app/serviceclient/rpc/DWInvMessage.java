/*
 * A mutable invocation message whose headers and parameters start as empty hash maps and whose
 * entity starts as null; the setters replace a whole map.
 */
package com.drarenor.app.serviceclient.rpc;

import java.util.HashMap;
import java.util.Map;

public class DWInvMessage implements IDWInvMessage {

    /**
     * The getters return these maps themselves, so a caller can add headers or parameters in
     * place.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> parameters = new HashMap<>();
    private Object entity;

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }
}
