/*
 * Filters an ISV's cost for one year-month within a cloud and area. It adds the ISV, year, month
 * and product type code to the inherited CloudAreaQueryParams.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 雲/區域下某ISV某年月的費用查詢參數
 */
public class CloudAreaISVCostQueryParams extends CloudAreaQueryParams {
    private String isv;
    private int year;
    private int month;
    /**
     * 產品類型代碼, compared with the rows' productTypeCode; empty means every type.
     */
    private String productType;

    /**
     * The accessors are getISV and setISV, not getIsv, so JavaBeans introspection names the
     * property ISV rather than isv.
     */
    public String getISV() {
        return isv;
    }

    public void setISV(String isv) {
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

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
