/*
 * Serves as the request body for the monitor call, and Gson uses the field names xidList and appId
 * as its JSON keys.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import java.util.List;

public class NoticeParam {

    public NoticeParam(List<String> xidList, String appId) {
        this.xidList = xidList;
        this.appId = appId;
    }

    private List<String> xidList;

    private String appId;

    public List<String> getXidList() {
        return xidList;
    }

    public void setXidList(List<String> xidList) {
        this.xidList = xidList;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
