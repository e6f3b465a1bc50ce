package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 調整ISV餘額參數: the year-month whose usage updates the balances of a cloud and area.
 */
public class ExternalISVAccountBalanceUpdateParams extends CloudAreaQueryParams {
    /**
     * The primitive year and month default to 0 when the request leaves them out.
     */
    private int year;
    private int month;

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
}
