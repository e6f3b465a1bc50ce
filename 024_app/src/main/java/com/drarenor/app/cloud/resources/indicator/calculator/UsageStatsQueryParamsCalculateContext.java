/*
 * Adds the original query parameters and an optional list of extra select fields to a calculation
 * context. The time period and area for the base context are taken from those parameters.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;

import java.util.List;

public class UsageStatsQueryParamsCalculateContext extends UsageStatsCalculateContext{
    private UsageStatsQueryParams queryParams;
    private List<FieldInfo> extraSelectInfo;

    public UsageStatsQueryParamsCalculateContext(UsageIndicator indicator, UsageStatsQueryParams queryParams) {
        // Leaves the extra select list as null, not as an empty list.
        this(indicator,queryParams,null);
    }

    public UsageStatsQueryParamsCalculateContext(UsageIndicator indicator, UsageStatsQueryParams queryParams, List<FieldInfo> extraSelectInfo) {
        // Reads the period and area from queryParams, so queryParams must not be null.
        super(indicator, queryParams.getTimePeriod(), queryParams.getArea());
        this.queryParams = queryParams;
        this.extraSelectInfo = extraSelectInfo;
    }

    public UsageStatsQueryParams getQueryParams() {
        return queryParams;
    }

    public List<FieldInfo> getExtraSelectInfo() {
        return extraSelectInfo;
    }
}
