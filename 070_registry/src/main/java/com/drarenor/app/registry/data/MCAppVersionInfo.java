/*
 * Serializable pairing of an app version label with the data metadata that applies to that
 * version.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;

/**
 * MCAppVersionInfo
 * The params items of a specified app version
 */

public class MCAppVersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    //eg: v1, v2, vx,...
    private String appVersion;

    //metadata definition of json.
    private MCDataMetadata dataMetadata;

    /**
     * Leaves dataMetadata null until setDataMetadata is called.
     */
    public MCAppVersionInfo(String appVersion) {
        this.appVersion = appVersion;
    }

    public MCAppVersionInfo(String appVersion, MCDataMetadata dataMetadata) {
        this.appVersion = appVersion;
        this.dataMetadata = dataMetadata;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public MCDataMetadata getDataMetadata() {
        return dataMetadata;
    }

    public void setDataMetadata(MCDataMetadata dataMetadata) {
        this.dataMetadata = dataMetadata;
    }
}
