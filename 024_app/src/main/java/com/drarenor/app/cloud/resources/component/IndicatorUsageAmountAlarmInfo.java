/*
 * Carries the figures for an indicator usage alarm: the ISV string and the quota, amount used and
 * usage percentage as BigDecimal values. Nothing here computes the percentage or compares usage
 * with the quota; callers set each field themselves.
 */
package com.drarenor.app.cloud.resources.component;

import java.math.BigDecimal;

public class IndicatorUsageAmountAlarmInfo {
    private String isv;
    private BigDecimal quota;
    private BigDecimal usageAmount;
    private BigDecimal usagePercentage;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getUsageAmount() {
        return usageAmount;
    }

    public void setUsageAmount(BigDecimal usageAmount) {
        this.usageAmount = usageAmount;
    }

    public BigDecimal getUsagePercentage() {
        return usagePercentage;
    }

    public void setUsagePercentage(BigDecimal usagePercentage) {
        this.usagePercentage = usagePercentage;
    }
}
