/*
 * Daily usage-calculation cycle: getId always returns the ID constant "daily", and usageDate names
 * the single day, in yyyy-MM-dd form, to aggregate.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

public class DailyCycleType extends UsageCalculatorCycleType {
    public static String ID = "daily";

    @Override
    public String getId() {
        return ID;
    }

    /**
     * 使用信息的日期(格式 yyyy-MM-dd)
     */
    private String usageDate;

    public String getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(String usageDate) {
        this.usageDate = usageDate;
    }

}
