/*
 * Stands in for an app that could not be resolved: it keeps only an id and reports "<NONE>" for
 * every localized name. Each setter overridden here throws DWRuntimeException, so none of those
 * fields can be changed after construction.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class NoAPPInfo extends APPInfo {
    private static String UNKNOWN_APP_NAME = "<NONE>";

    public NoAPPInfo(String id) {
        // Calls super.setId directly because the overridden setId throws; calling setId(id) here
        // would make construction fail.
        super.setId(id);
    }
    @Override
    public void setId(String id) {
        throw new DWRuntimeException("setId is not supported!");
    }

    @Override
    public void setTenantId(String tenantId) {
        throw new DWRuntimeException("setTenantId is not supported!");
    }

    @Override
    public void setTenantName(String tenantName) {
        throw new DWRuntimeException("setTenantName is not supported!");
    }

    @Override
    public void setNameCN(String nameCN) {
        throw new DWRuntimeException("setNameCN is not supported!");
    }

    @Override
    public void setNameTW(String nameTW) {
        throw new DWRuntimeException("setNameTW is not supported!");
    }

    @Override
    public void setNameUS(String nameUS) {
        throw new DWRuntimeException("setNameUS is not supported!");
    }

    @Override
    public String getNameCN() {
        return UNKNOWN_APP_NAME;
    }

    @Override
    public String getNameTW() {
        return UNKNOWN_APP_NAME;
    }

    @Override
    public String getNameUS() {
        return UNKNOWN_APP_NAME;
    }

    /**
     * Factory matching the constructor, for callers that prefer a static creation method.
     */
    public static NoAPPInfo create(String id) {
        NoAPPInfo appInfo = new NoAPPInfo(id);
        return appInfo;
    }

}
