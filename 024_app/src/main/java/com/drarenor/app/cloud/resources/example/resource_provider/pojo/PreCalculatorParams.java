package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

import lombok.Data;

/**
 * 預計算參數: the cycle to calculate and the page of results to answer.
 */
@Data
public class PreCalculatorParams {
    /**
     * Pages count from 1; the defaults ask for the first row only.
     */
    private int pageNumber = 1;
    private int pageSize = 1;
    private UsageCalculatorCycleType cycleType;
}
