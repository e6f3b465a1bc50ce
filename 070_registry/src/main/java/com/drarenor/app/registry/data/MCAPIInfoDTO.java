/*
 * Holds an API's name, method and url, all set after construction and null until then. Of the
 * three, only apiName can be read back through a getter.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * MCAPIInfoDTO
 * An API read from doclever: its name, method and url.
 */
public class MCAPIInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String apiName;
    private String method;
    private String url;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
