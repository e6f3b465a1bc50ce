/*
 * Carries the input and intermediate state for one statistics calculation, for one indicator, time
 * period and area. The constructor fixes those three values, while the writer, the cleaner and the
 * zero-count flag are set afterwards through setters. Calculation steps share results through a
 * string-keyed map, and the calculate result is one entry in that map.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsCleaner;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsWriter;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageStatsCalculateContext {
    /**
     * The key under which the calculate result is stored in data.
     */
    private static String KEY_CALCULATE_RESULT = "calculateResult";

    /**
     * A shared store that passes values between calculation steps; putData on an existing key
     * replaces the earlier value.
     */
    private Map<String, Object> data = new HashMap<>();
    private String area;

    private UsageIndicator indicator;
    private UsageStatsWriter statsWriter;
    private UsageStatsCleaner statsCleaner;
    /**
     * Defaults to false, so a caller must turn it on to request a zero-count row.
     */
    private boolean createZeroCountRowIfEmpty = false;

    private TimePeriod timePeriod;

    public UsageIndicator getIndicator() {
        return indicator;
    }

    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public UsageStatsWriter getStatsWriter() {
        return statsWriter;
    }

    public void setStatsWriter(UsageStatsWriter statsWriter) {
        this.statsWriter = statsWriter;
    }

    public UsageStatsCleaner getStatsCleaner() {
        return statsCleaner;
    }

    public void setStatsCleaner(UsageStatsCleaner statsCleaner) {
        this.statsCleaner = statsCleaner;
    }

    public boolean isCreateZeroCountRowIfEmpty() {
        return createZeroCountRowIfEmpty;
    }

    public void setCreateZeroCountRowIfEmpty(boolean createZeroCountRowIfEmpty) {
        this.createZeroCountRowIfEmpty = createZeroCountRowIfEmpty;
    }

    public UsageStatsCalculateContext(UsageIndicator indicator, TimePeriod timePeriod,
                                      String area) {
        this.indicator = indicator;
        this.timePeriod = timePeriod;
        this.area = area;
    }

    public String getArea() {
        return area;
    }

    /**
     * Stored in data, so putData with "calculateResult" overwrites it as well.
     */
    public void setCalculateResult(List<Map<String,Object>> calculateResult){
        putData(KEY_CALCULATE_RESULT,calculateResult);
    }

    /**
     * Never returns null: if no result was stored, or null was stored, it returns an immutable
     * empty list.
     */
    public List<Map<String,Object>> getCalculateResult(){
        List<Map<String,Object>> calculateResult = getData(KEY_CALCULATE_RESULT);
        if( calculateResult == null )
            return Collections.emptyList();
        return calculateResult;
    }

    public void putData(String key, Object value){
        data.put(key,value);
    }

    /**
     * The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
     * uses the value, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key){
        Object value = data.get(key);
        return (T) value;
    }
}
