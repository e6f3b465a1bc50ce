/*
 * Describes one header by its name, whether it is required, and a localized description. All three
 * are fixed by the constructor, as there are no setters.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * MCHeader
 * A header of a request or response.
 */
public class MCHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataName;
    private Boolean required;
    private MCText description;

    public MCHeader(String dataName, Boolean required, MCText description) {
        this.dataName = dataName;
        this.required = required;
        this.description = description;
    }
}
