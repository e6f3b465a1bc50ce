/*
 * Cost accounting query parameters that add paging and tenant, app and indicator filters to the
 * inherited ISV cost query fields. Paging defaults to page 1 with a page size of 1, and both
 * setters reject values below 1.
 */
package com.drarenor.app.cloud.resources.service.pojo.cost;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;

public class CloudAreaCostAccountingQueryParams extends CloudAreaISVCostQueryParams {
    // 默认一条
    private int pageNumber = 1;
    private int pageSize = 1;

    /**
     * The id filters are plain strings with no checks, so each stays null until set.
     */
    private String tenantId;
    private String appId;
    private String indicatorId;
    private String parentIndicatorId;


    /**
     * The field initialiser bypasses this check, which is fine because the default of 1 already
     * meets it; a call such as setPageNumber(0) throws IllegalArgumentException and keeps the old
     * value.
     */
    public void setPageNumber(int pageNumber) {
        if (pageNumber <= 0) {
            throw new IllegalArgumentException("pageNumber must be grater than 0!");
        }

        this.pageNumber = pageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Like setPageNumber, this rejects zero and negatives before assigning, so pageSize stays at
     * least 1.
     */
    public void setPageSize(int pageSize) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be grater than 0!");
        }
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(String indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getParentIndicatorId() {
        return parentIndicatorId;
    }

    public void setParentIndicatorId(String parentIndicatorId) {
        this.parentIndicatorId = parentIndicatorId;
    }

}
