/*
 * Holds a paged ISV usage-amount query scoped by cloud and area: page number and size, an ISV, an
 * indicator id, and a begin and end year-month kept as strings.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 使用余额分页参数
 */
public class ISVUsageAmountPageableQueryParams extends CloudAreaQueryParams {
    /**
     * Paging defaults to page 1 with size 1 when the caller sets neither value.
     */
    private int pageNumber = 1;
    private int pageSize = 1;
    private String isv;
    private String indicatorId;
    /**
     * The bounds are plain strings; this class neither parses nor checks them.
     */
    private String yearMonthBegin;
    private String yearMonthEnd;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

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

    public String getYearMonthBegin() {
        return yearMonthBegin;
    }

    public void setYearMonthBegin(String yearMonthBegin) {
        this.yearMonthBegin = yearMonthBegin;
    }

    public String getYearMonthEnd() {
        return yearMonthEnd;
    }

    public void setYearMonthEnd(String yearMonthEnd) {
        this.yearMonthEnd = yearMonthEnd;
    }
}
