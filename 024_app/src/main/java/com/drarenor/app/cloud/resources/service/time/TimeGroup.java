/*
 * The three granularities by which a stats result can be grouped.
 */
package com.drarenor.app.cloud.resources.service.time;

/**
 * 时间分组: 统计结果按小时、天或月分组
 */
public enum TimeGroup {
    Hour,
    Day,
    Month
}
