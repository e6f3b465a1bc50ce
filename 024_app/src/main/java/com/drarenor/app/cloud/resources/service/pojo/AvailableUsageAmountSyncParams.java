/*
 * Holds the inputs of an available-usage-amount sync for one ISV and indicator in a given year and
 * month, with primary and extra quota amounts, on top of the cloud and area scoping inherited from
 * CloudAreaQueryParams.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class AvailableUsageAmountSyncParams extends CloudAreaQueryParams{
    private String isv;
    private String indicatorId;
    /**
     * Year and month are primitives, so they read as 0 when never set.
     */
    int year;
    int month;
    /**
     * Quotas are boxed Longs, so null means not supplied, which is distinct from zero.
     */
    private Long primaryQuota;
    private Long extraQuota;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(String indicatorId) {
        this.indicatorId = indicatorId;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Long getPrimaryQuota() {
        return primaryQuota;
    }

    public void setPrimaryQuota(Long primaryQuota) {
        this.primaryQuota = primaryQuota;
    }

    public Long getExtraQuota() {
        return extraQuota;
    }

    public void setExtraQuota(Long extraQuota) {
        this.extraQuota = extraQuota;
    }
}
