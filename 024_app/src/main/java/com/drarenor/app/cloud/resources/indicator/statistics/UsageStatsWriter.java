/*
 * Takes one batch of stats rows, each a map from column name to value, for a calculation context;
 * the writers in this package return true once written.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;

import java.util.List;
import java.util.Map;

public interface UsageStatsWriter {

    boolean write(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception;

}
