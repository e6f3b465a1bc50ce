/*
 * Carries a set of app ids to update in a given cloud as a cross-cloud request, with cloud and set
 * fixed by the constructor.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.LinkedHashSet;

public class ISVInfoCrossCloudPutAppInfoParams implements ICrossCloudQueryInfoProvider {
    /**
     * There is no setter, so the source always starts as a default instance that callers fill
     * through getSource.
     */
    private CrossCloudQuerySource source = new CrossCloudQuerySource();
    private String cloud;
    private LinkedHashSet<String> appIdUpdateList;

    public String getCloud() {
        return cloud;
    }

    @Override
    public String clearCloud() {
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    @Override
    public CrossCloudQuerySource getSource() {
        return source;
    }

    /**
     * Returns the stored set itself, so changes made by the caller reach this object.
     */
    public LinkedHashSet<String> getAppIdUpdateList() {
        return appIdUpdateList;
    }

    public ISVInfoCrossCloudPutAppInfoParams(String cloud, LinkedHashSet<String> appIdUpdateList) {
        this.cloud = cloud;
        this.appIdUpdateList = appIdUpdateList;
    }
}
