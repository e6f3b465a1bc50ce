/*
 * Plain mutable holder for one application instance: app id, instance name, group name and the
 * time it last reported, with getters and setters only.
 */
package com.drarenor.app.eai.serviceinstance;

import java.util.Date;

/**
 * One reported instance of the application and the time it last reported.
 */
public class ServiceInstanceVo {

    private String appId;
    private String instanceName;
    private String groupName;
    /**
     * The setter keeps the given Date object itself, so changing that object elsewhere also
     * changes this record.
     */
    private Date checkTime;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Date getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(Date checkTime) {
        this.checkTime = checkTime;
    }
}
