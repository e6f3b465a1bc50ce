/*
 * Stands in for an app whose owning tenant is unknown: the tenant id and tenant name getters
 * return fixed constants, and both tenant setters throw DWRuntimeException. The app id is not
 * overridden here, so createUnknownISVInfo can still set it.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class NoISVInfo extends ISVInfo {
    private static String UNKNOWN_TENANT_ID = "";
    private static String UNKNOWN_TENANT_NAME = "<NONE>";

    @Override
    public String getTenantId() {
        return UNKNOWN_TENANT_ID;
    }

    @Override
    public void setTenantId(String tenantId) {
        throw new DWRuntimeException("setTenantId is not supported!");
    }

    @Override
    public String getTenantName() {
        return UNKNOWN_TENANT_NAME;
    }

    @Override
    public void setTenantName(String tenantName) {
        throw new DWRuntimeException("setTenantId is not supported!");
    }
}
