package com.drarenor.app.registry.data;

import java.io.Serializable;
import java.util.List;

/**
 * MCResponse
 * Recursive/tree-structure mapping of response, including data.
 */

public class MCResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be set without a body when the response has only HTTP headers.
     */
    private List<MCHeader> header; //response 可能返回无 body 的 http 头

    private List<MCBody> body;

    public List<MCHeader> getHeader() {
        return header;
    }

    public void setHeader(List<MCHeader> header) {
        this.header = header;
    }

    public List<MCBody> getBody() {
        return body;
    }

    public void setBody(List<MCBody> body) {
        this.body = body;
    }
}
