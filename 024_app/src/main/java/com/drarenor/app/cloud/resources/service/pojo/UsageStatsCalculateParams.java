package com.drarenor.app.cloud.resources.service.pojo;

import com.drarenor.app.cloud.resources.service.time.TimePeriod;

import lombok.Data;

/**
 * 使用量統計計算參數: an indicator, the day or month to calculate and the area.
 */
@Data
public class UsageStatsCalculateParams {
    private String indicatorId;
    /**
     * Any TimePeriod kind; its JSON form names the kind in "type".
     */
    private TimePeriod timePeriod;
    private String area;
}
