package com.drarenor.app.schedule.quartz.triggers;

import java.util.Date;

import org.quartz.Calendar;
import org.quartz.impl.triggers.CalendarIntervalTriggerImpl;

/**
 * @描述 Quartz中CalendarIntervalTriggerImpl扩展类
 */
public class DWCalendarIntervalTriggerImpl extends CalendarIntervalTriggerImpl {

    /**
     * Starts from now instead of replaying missed intervals when the start time is already past.
     */
    @Override
    public Date computeFirstFireTime(Calendar calendar) {
        Date startTime = getStartTime();
        Date now = java.util.Calendar.getInstance().getTime();
        //如果开始时间小于当前时间，则在开始时间向后推进，直至大于当前时间
        if (startTime.before(now)) {
            // The next fire time after now stays on the start-time grid, e.g. a start at 08:00
            // with 1-hour steps, stored at 10:30, fires first at 11:00.
            Date date = getFireTimeAfter(now);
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
