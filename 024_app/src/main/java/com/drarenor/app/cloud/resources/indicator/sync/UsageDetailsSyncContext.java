/*
 * Holds mutable state for one run and is passed to the writer and reader methods. It carries run
 * parameters such as page size, period and area, collection figures, and the SQL text each step
 * used, which getMessage turns into a report. It has no logic beyond that, so each value is only
 * as current as the last setter call.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;

public class UsageDetailsSyncContext {

    /**
     * Batch size for MysqlWrite, which flushes each time its row count is a multiple of it. It
     * must be non-zero whenever rows are written.
     */
    private int pageSize;

    private TimePeriod timePeriod;

    private String area;

    /**
     * collectCount and collectTime are plain holders set by callers; nothing in this class changes
     * them.
     */
    private int collectCount;

    private long collectTime;

    private UsageIndicator indicator;

    /**
     * SQL text kept for reporting. MysqlWrite sets writeSql and preDeleteSql, and each stays null
     * until its setter is called.
     */
    private String readSql;

    private String writeSql;

    private String preDeleteSql;

    public String getMessage(){
        // Starts with a line separator and ends each entry with one. An unset SQL string prints as
        // "null", because StringBuffer appends null that way.
        StringBuffer detail = new StringBuffer(System.lineSeparator());
        detail.append(" syncReadSql ").append(":").append(getReadSql()).append(System.lineSeparator());
        detail.append(" syncWriteSql ").append(":").append(getWriteSql()).append(System.lineSeparator());
        detail.append(" syncPreDeleteSql ").append(":").append(getPreDeleteSql()).append(System.lineSeparator());
        return detail.toString();
    }

    public String getReadSql() {
        return readSql;
    }

    public void setReadSql(String readSql) {
        this.readSql = readSql;
    }

    public String getWriteSql() {
        return writeSql;
    }

    public void setWriteSql(String writeSql) {
        this.writeSql = writeSql;
    }

    public String getPreDeleteSql() {
        return preDeleteSql;
    }

    public void setPreDeleteSql(String preDeleteSql) {
        this.preDeleteSql = preDeleteSql;
    }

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
}
