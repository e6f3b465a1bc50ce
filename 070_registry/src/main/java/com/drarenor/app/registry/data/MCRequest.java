/*
 * Serializable request shape that keeps header, query parameter and body definitions as separate
 * lists, with MCBody entries forming the body tree.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;
import java.util.List;

/**
 * MCRequest
 * Recursive/tree-structure mapping of request, including header/query-param/body
 */

public class MCRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three lists are null until their setters are called; callers must handle null as well as
     * empty lists.
     */
    private List<MCHeader> header;

    private List<MCQueryParam> queryParam;

    private List<MCBody> body;

    public List<MCHeader> getHeader() {
        return header;
    }

    public void setHeader(List<MCHeader> header) {
        this.header = header;
    }

    public List<MCQueryParam> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(List<MCQueryParam> queryParam) {
        this.queryParam = queryParam;
    }

    public List<MCBody> getBody() {
        return body;
    }

    public void setBody(List<MCBody> body) {
        this.body = body;
    }
}
