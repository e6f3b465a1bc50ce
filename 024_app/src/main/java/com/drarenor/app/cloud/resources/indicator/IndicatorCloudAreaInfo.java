/*
 * Holds one cloud and area pair that an indicator supports, with its schedule settings (hour and
 * minutes) and pricing (charge unit, unit cost, selling price). Cloud and area are given at
 * construction. The other fields are optional and are turned into schedule strings on demand.
 */
package com.drarenor.app.cloud.resources.indicator;

import java.math.BigDecimal;
import java.util.Objects;

public class IndicatorCloudAreaInfo {
    private String cloud;
    private String area;
    private Integer calculateHour;
    private Integer calculateMinute;
    private Integer collectMinute;
    //计费单位
    private String chargeUnit;
    //成本单价
    private BigDecimal unitCost;
    //售价
    private BigDecimal sellingPrice;
    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Integer getCalculateHour() {
        return calculateHour;
    }

    public void setCalculateHour(Integer calculateHour) {
        this.calculateHour = calculateHour;
    }

    public Integer getCalculateMinute() {
        return calculateMinute;
    }

    public void setCalculateMinute(Integer calculateMinute) {
        this.calculateMinute = calculateMinute;
    }

    public Integer getCollectMinute() {
        return collectMinute;
    }

    public void setCollectMinute(Integer collectMinute) {
        this.collectMinute = collectMinute;
    }

    /**
     * Both values are required here, but the setters do not repeat this check.
     */
    public IndicatorCloudAreaInfo(String cloud, String area) {
        Objects.requireNonNull(cloud);
        Objects.requireNonNull(area);
        this.cloud = cloud;
        this.area = area;
    }

    public String getChargeUnit() {
        return chargeUnit;
    }

    public void setChargeUnit(String chargeUnit) {
        this.chargeUnit = chargeUnit;
    }

    public BigDecimal getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(BigDecimal unitCost) {
        this.unitCost = unitCost;
    }

    public BigDecimal getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(BigDecimal sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    /**
     * Returns null when no hour is set. A missing minute is stored as 0 first, so hour 3 with no
     * minute yields "3,0,00", and getCalculateMinute returns 0 afterwards.
     */
    public String getScheduleCalculateTime() {
        if(calculateHour==null) return null;
        if(calculateMinute == null) calculateMinute = 0;
        return String.format("%s,%s,00",calculateHour , calculateMinute);
    }

    public String getScheduleCollectTime() {
        if(collectMinute == null) return null;
        return String.format("*/1,%s,0",collectMinute);
    }
}
