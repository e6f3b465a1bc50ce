/*
 * Hook that collect runs before collectCore to remove existing detail rows.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

/**
 * 采集明细前清除明细
 *
 */
public interface UsageDetailsCleaner {

    void clear(UsageDetailsCollectContext context) throws Exception;
}
