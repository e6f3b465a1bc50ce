/*
 * Pairs a doclever version with one of its APIs. The two ids are fixed by the constructor, while
 * the version name, API name, method and url are filled in later through setters.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * DCVersionAPIDTO
 * An API of one doclever version.
 */
public class DCVersionAPIDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String versionId;
    private String versionName;
    private String apiId;
    private String apiName;
    private String method;
    private String url;

    /**
     * Only the version and API ids are required here. The other four fields stay null until they
     * are set.
     */
    public DCVersionAPIDTO(String versionId, String apiId) {
        this.versionId = versionId;
        this.apiId = apiId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getApiId() {
        return apiId;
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
