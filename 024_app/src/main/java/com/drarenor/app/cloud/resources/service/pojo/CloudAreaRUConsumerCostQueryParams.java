/*
 * Cost query parameters keyed by tenant id instead of ISV, with an ignoreAuth flag that is false
 * by default.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class CloudAreaRUConsumerCostQueryParams extends CloudAreaISVCostQueryParams {
    private String tenantId;
    private boolean ignoreAuth = false;

    /**
     * Both ISV accessors throw, so callers must go through the tenant id methods.
     */
    @Deprecated
    @Override
    public String getISV() {
        throw new IllegalStateException("you should use get tenantId instead!");
    }

    @Deprecated
    @Override
    public void setISV(String isv) {
        throw new IllegalStateException("you should use get tenantId instead!");
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Falls back to the inherited ISV value when no tenant id was set, calling through super so
     * the throwing override is bypassed.
     */
    public String getTenantId() {
        if (tenantId == null) {
            return super.getISV();
        } else {
            return tenantId;
        }
    }

    public boolean isIgnoreAuth() {
        return ignoreAuth;
    }

    public void setIgnoreAuth(boolean ignoreAuth) {
        this.ignoreAuth = ignoreAuth;
    }
}
