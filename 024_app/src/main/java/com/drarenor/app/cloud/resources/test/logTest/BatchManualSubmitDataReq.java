/*
 * Wraps a list of ManualSubmitDataReq items together with the request fields inherited from
 * BaseRequest.
 */
package com.drarenor.app.cloud.resources.test.logTest;

import java.util.List;

public class BatchManualSubmitDataReq extends BaseRequest{

    /**
     * Package-private, and null until setData is called.
     */
    List<ManualSubmitDataReq> data;

    public List<ManualSubmitDataReq> getData() {
        return data;
    }

    public void setData(List<ManualSubmitDataReq> data) {
        this.data = data;
    }
    
}
