/*
 * Gson parses the monitor's JSON reply into this type, and notifySeataMonitor reads the nested
 * response object's success flag.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import com.drarenor.app.service.DWServiceResult;
import com.drarenor.http.client.entity.DWHttpResponseEntity;

public class DWSeataHttpResponseEntity extends DWHttpResponseEntity<DWServiceResult> {

    /**
     * A missing response object is treated as a failed call.
     */
    private DWServiceResult response;

    public DWServiceResult getResponse() {
        return response;
    }

    public void setResponse(DWServiceResult response) {
        this.response = response;
    }
}
