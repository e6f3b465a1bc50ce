/*
 * A simple trigger that, when its start time is already past, uses the first repeat after now as
 * its first fire time. It skips forward past any times the given calendar excludes. A start time
 * that is not past uses the superclass rule.
 */
package com.drarenor.app.schedule.quartz.triggers;

import java.util.Date;

import org.quartz.Calendar;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * @描述   可根据StartTime启动
 */
public class DWSimpleTriggerImpl extends SimpleTriggerImpl {

    public DWSimpleTriggerImpl() {
        super();
    }

    @Override
    public Date computeFirstFireTime(Calendar calendar) {
        Date startTime = getStartTime();
        Date now = java.util.Calendar.getInstance().getTime();
        //如果开始时间小于当前时间，则在开始时间向后推进，直至大于当前时间
        if (startTime.before(now)) {
            Date date = getFireTimeAfter(now);
            // The loop ends when the calendar accepts a time, no calendar is given, or no later
            // fire time remains (null).
            while (date != null && calendar != null && !calendar.isTimeIncluded(date.getTime())) {
                date = getFireTimeAfter(date);
            }
            setNextFireTime(date);
            return date;
        } else {
            return super.computeFirstFireTime(calendar);
        }
    }

}
