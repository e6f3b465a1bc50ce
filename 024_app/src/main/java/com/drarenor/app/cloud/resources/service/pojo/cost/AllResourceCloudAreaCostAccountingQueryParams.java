/*
 * Query parameters for cloud-area cost accounting that add a resource-type filter, a tenant-type
 * filter and a by-tenant switch on top of everything inherited from
 * CloudAreaCostAccountingQueryParams.
 */
package com.drarenor.app.cloud.resources.service.pojo.cost;

public class AllResourceCloudAreaCostAccountingQueryParams extends CloudAreaCostAccountingQueryParams {
    private String resourceType;
    private Integer tenantType;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Integer getTenantType() {
        return tenantType;
    }

    public void setTenantType(Integer tenantType) {
        this.tenantType = tenantType;
    }

    /**
     * Being a primitive boolean, byTenant is never null and stays false unless set, unlike
     * tenantType, which is null when the caller leaves it unset.
     */
    private boolean byTenant = false;

    public boolean isByTenant() {
        return byTenant;
    }

    public void setByTenant(boolean byTenant) {
        this.byTenant = byTenant;
    }

}
