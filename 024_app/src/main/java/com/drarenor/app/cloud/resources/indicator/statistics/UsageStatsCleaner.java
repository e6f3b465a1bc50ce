/*
 * Removes stored stats selected by a calculation context, such as its time period.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;

public interface UsageStatsCleaner {

    void clear(UsageStatsCalculateContext context) throws Exception;

}
