/*
 * Wraps one indicator's list-of-map rows with that indicator's id. When built from a
 * UsageIndicator, it also stores the indicator's name, usage unit and the unit's localized name;
 * both constructors mark the result successful.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.service.DWBaseServiceResult;

import java.util.List;
import java.util.Map;

public class DWQueryListMapServiceResult extends DWBaseServiceResult<Boolean, List<Map<String, Object>>> {

    private String indicatorId;
    private String indicatorName;
    private String indicatorUnit;
    private String indicatorUnitName;

    /**
     * Only the id is set here; name, unit and unit name stay null.
     */
    public DWQueryListMapServiceResult(String indicatorId, List<Map<String, Object>> data) {
        this.indicatorId = indicatorId;

        setData(data);
        setSuccess(true);
    }

    public DWQueryListMapServiceResult(UsageIndicator indicator, List<Map<String, Object>> data) {
        this.indicatorId = indicator.getId();
        this.indicatorName = indicator.getName();
        this.indicatorUnit = indicator.getUsageUnit();
        this.indicatorUnitName = I18nUtils.getUsageUnitName(this.indicatorUnit);

        setData(data);
        setSuccess(true);
    }

    /**
     * The constructors do not convert anything, so callers must invoke this explicitly; it works
     * on the data held in the inherited field.
     */
    public void convertUnitAndAmountValue() {
        UsageDataUtils.convertUnitAndAmountValue(this.data);
    }

    public String getIndicatorId() { return indicatorId; }

    public String getIndicatorName() { return indicatorName; }

    public String getIndicatorUnit() { return indicatorUnit; }

    public String getIndicatorUnitName() { return indicatorUnitName; }
}
