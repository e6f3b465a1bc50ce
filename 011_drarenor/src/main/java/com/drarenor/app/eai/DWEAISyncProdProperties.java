/*
 * Holds a process service id and a test service id for product syncing, reached through
 * DWEAIProperties.getSyncProdProperties; both start null until set.
 */
package com.drarenor.app.eai;

public class DWEAISyncProdProperties {
    private String doSrvProcessServiceId;
    private String doSrvTestServiceId;

    public String getDoSrvProcessServiceId() {
        return doSrvProcessServiceId;
    }

    public void setDoSrvProcessServiceId(String doSrvProcessServiceId) {
        this.doSrvProcessServiceId = doSrvProcessServiceId;
    }

    public String getDoSrvTestServiceId() {
        return doSrvTestServiceId;
    }

    public void setDoSrvTestServiceId(String doSrvTestServiceId) {
        this.doSrvTestServiceId = doSrvTestServiceId;
    }
}
