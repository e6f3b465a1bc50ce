/*
 * Collects an API's metadata: its name, owning app, method, url, category, localized description
 * and remark, and the entries for each app version. Everything is set through setters after
 * construction. Only the version list has a getter.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;
import java.util.List;

/**
 * MCAPIMetadata
 * The metadata of an API sent to the metadata cache, with its params per app version.
 */
public class MCAPIMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String apiName;
    private String appName;
    private String method;
    private String url;
    private String category;
    private MCText description;
    private MCText remark;
    /**
     * Null until setAppVersionInfo is called. The getter hands back the stored list itself, so
     * changes a caller makes to it show up here.
     */
    private List<MCAppVersionInfo> appVersionInfo;

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(MCText description) {
        this.description = description;
    }

    public void setRemark(MCText remark) {
        this.remark = remark;
    }

    public List<MCAppVersionInfo> getAppVersionInfo() {
        return appVersionInfo;
    }

    public void setAppVersionInfo(List<MCAppVersionInfo> appVersionInfo) {
        this.appVersionInfo = appVersionInfo;
    }
}
