/*
 * Defines a template for statistics calculations in which subclasses must supply calculateCore and
 * the two SQL builders. The before and after hooks do nothing unless they are overridden.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.dao.DWSqlInfo;

/*
        統計量統計作業的基底類別
        calculate 依序執行 beforeCalculate、calculateCore、afterCalculate
 */
public abstract class UsageStatsCalculator {
    /**
     * No try/finally is used, so an exception from beforeCalculate skips both later steps, and one
     * from calculateCore skips afterCalculate.
     */
    public void calculate(UsageStatsCalculateContext context) throws Exception {
        this.beforeCalculate(context);
        this.calculateCore(context);
        this.afterCalculate(context);
    }

    /**
     * Nothing in this class calls parseSQL or parseConditionSQL; they are part of what every
     * subclass must provide.
     */
    public abstract DWSqlInfo parseSQL(UsageStatsCalculateContext context) throws Exception;

    public abstract DWSqlInfo parseConditionSQL(UsageStatsCalculateContext context) throws Exception;

    protected void beforeCalculate(UsageStatsCalculateContext context) throws Exception {

    }

    protected abstract void calculateCore(UsageStatsCalculateContext context) throws Exception;

    protected void afterCalculate(UsageStatsCalculateContext context) throws Exception {

    }
}
