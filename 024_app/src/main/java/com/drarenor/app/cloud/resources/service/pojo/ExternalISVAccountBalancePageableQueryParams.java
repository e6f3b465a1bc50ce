/*
 * Holds a paged ISV balance query: page number and size, an ISV, and a begin and end year-month
 * kept as strings.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 分页查询ISV余额参数
 *
 */
public class ExternalISVAccountBalancePageableQueryParams{
    /**
     * Both paging values default to 1, so a request that sets neither asks for the first page of
     * one entry.
     */
    private int pageNumber = 1;
    private int pageSize = 1;
    private String isv;
    /**
     * The year-month bounds are stored as given; nothing here parses or checks their format.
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
