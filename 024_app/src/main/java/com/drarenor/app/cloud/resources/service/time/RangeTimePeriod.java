/*
 * Represents an explicit start-to-end range. Both getters check on every call that both ends are
 * set and that start is not after end, so an incomplete range fails when it is read. Stats over a
 * range default to daily groups.
 */
package com.drarenor.app.cloud.resources.service.time;

import java.util.Date;

/**
 * 时间范围: between startTime and endTime, both inclusive.
 */
public class RangeTimePeriod extends TimePeriod {

    public static final String TYPE_RANGE = "dateRange";

    private Date startTime;

    private Date endTime;

    public RangeTimePeriod() {
        super(TYPE_RANGE);
    }

    @Override
    public Date getStartTime() {
        this.validate();
        return this.startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        this.validate();
        return this.endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public TimeGroup getDefaultGroup() {
        return TimeGroup.Day;
    }

    /**
     * Equal start and end pass, so a one-instant range is valid. The setters do no checks, so the
     * two ends may be set in either order.
     */
    private void validate() {
        if (this.startTime == null || this.endTime == null) {
            throw this.invalid(String.format("startTime=%s, endTime=%s: both are required", this.startTime, this.endTime));
        }
        if (this.startTime.after(this.endTime)) {
            throw this.invalid(String.format("startTime=%s is after endTime=%s", this.startTime, this.endTime));
        }
    }
}
