/*
 * Stands in for a tenant id that could not be resolved: getName always returns "<NONE>" and
 * setName throws, while the id stays settable so createUnknownTenantInfo can record which tenant
 * it replaces.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class NoTenantInfo extends TenantInfo {
    private static String UNKNOWN_TENANT_NAME = "<NONE>";
    private boolean exists = false;

    @Override
    public String getName() {
        return UNKNOWN_TENANT_NAME;
    }

    @Override
    public void setName(String name) {
        throw new DWRuntimeException("setName is not supported!");
    }
}
