/*
 * Describes one query parameter by its name, whether it is required, and its localized
 * description. All three are set once in the constructor, and required is a Boolean that may be
 * null.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * MCQueryParam
 * A query parameter of a request.
 */
public class MCQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataName;
    private Boolean required;
    private MCText description;

    public MCQueryParam(String dataName, Boolean required, MCText description) {
        this.dataName = dataName;
        this.required = required;
        this.description = description;
    }
}
