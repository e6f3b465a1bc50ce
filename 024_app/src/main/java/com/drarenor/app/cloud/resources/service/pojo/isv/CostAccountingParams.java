/*
 * Carries one tenant's cost accounting data for a given year and month as a list of per-resource
 * entries. Lombok @Data generates the accessors, equals, hashCode and toString for both the outer
 * class and the nested Resource.
 */
package com.drarenor.app.cloud.resources.service.pojo.isv;

import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class CostAccountingParams {

    @Data
    public static class Resource {
        private String resourceId;
        private String resourceName;
        private String resourceType;
        private String refResourceId;
        /**
         * A primitive int, so it reads 0 when never set.
         */
        private int virtualIndicator;
        private String refResourceName;
        private String appId;
        private String appName;
        private String cloud;
        private String area;
        /**
         * These amounts are null until set, and this class does no arithmetic linking cost to
         * usage or prices.
         */
        private BigDecimal usageAmount;
        private BigDecimal costPrice;
        private BigDecimal salesPrice;
        private String unit;
        private BigDecimal cost;
        private String statId;

    }

    /**
     * year, month and tenantType are primitives that default to 0 when not set.
     */
    private int year;
    private int month;
    private String tenantId;
    private int tenantType;

    private List<Resource> resourceList;

}
