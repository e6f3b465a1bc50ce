/*
 * Carries one collection run's inputs and outputs between collectors, writers and cleaners.
 * Callers set the indicator, area, time period, page size, and the writer and cleaner if wanted.
 * Collectors store each fetched batch with setDetailsData and report collectCount and collectTime
 * at the end. Collection settings and the details table are read through the indicator, so it must
 * be set before either getter is used.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 使用量明细采集上下文
 *
 */
public class UsageDetailsCollectContext {
    /**
     * 查询分页大小
     */
    private int pageSize;
    
    /**
     * 采集的时间段
     */
    private TimePeriod timePeriod;
    
    /**
     * 采集的环境
     */
    private String area;
    
    /**
     * 采集的总数
     */
    private int collectCount;
    
    /**
     * 采集消耗的总时间(ms)
     */
    private long collectTime;
    
    /**
     * 使用量指标
     */
    private UsageIndicator indicator;
    
    /**
     * A null writer makes the collectors skip writing; the standard collector then also skips its
     * consume hook.
     */
    private UsageDetailsWriter writer;
    
    /**
     * A null cleaner makes collect skip the pre-collection delete.
     */
    private UsageDetailsCleaner cleaner;
    
    /**
     * 采集的明细行数据
     */
    private List<Map<String, Object>> details;
    
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public UsageIndicator getIndicator() {
        return indicator;
    }

    public void setIndicator(UsageIndicator indicator) {
        this.indicator = indicator;
    }
    
    public DataCollectionInfo getDataCollectionInfo() {
        return getIndicator().getDataSourceInfo().getCollectionInfo();
    }
    
    public DetailsTableInfo getDetailsTableInfo() {
        return getIndicator().getDataSourceInfo().getDetailsTableInfo();
    }

    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setDetailsData(List<Map<String, Object>> details) {
        this.details = details;
    }
    
    /**
     * Returns the current batch without clearing it, unlike digestDetailsData.
     */
    public List<Map<String, Object>> getDetails() {
        return details;
    }

    /**
     * Hands over the current batch and leaves an immutable empty list behind, so a second call
     * returns an empty list rather than the same rows or null; e.g. after setDetailsData with 50
     * rows, the first call returns 50 rows and the next returns 0.
     */
    public List<Map<String, Object>> digestDetailsData() {
        List<Map<String, Object>> currentData = details;
        details = Collections.emptyList();
        return currentData;
    }

    public UsageDetailsWriter getWriter() {
        return writer;
    }

    public void setWriter(UsageDetailsWriter writer) {
        this.writer = writer;
    }

    public UsageDetailsCleaner getCleaner() {
        return cleaner;
    }

    public void setCleaner(UsageDetailsCleaner cleaner) {
        this.cleaner = cleaner;
    }

}
