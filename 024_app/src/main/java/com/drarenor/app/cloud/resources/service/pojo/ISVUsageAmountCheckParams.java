/*
 * Holds an ISV usage-amount check request where bean validation requires area, year and month,
 * alongside an ISV and an indicator id.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import jakarta.validation.constraints.NotNull;

/**
 * 检查ISV使用余额参数
 */
public class ISVUsageAmountCheckParams {
    private String isv;
    private String indicatorId;
    @NotNull
    private String area;
    @NotNull
    private Integer year;
    @NotNull
    private Integer month;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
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

    public String getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(String indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
