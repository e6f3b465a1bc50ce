/*
 * Makes Quartz's calendar-interval builder yield a DWCalendarIntervalTriggerImpl instead of the
 * stock trigger. The parent builder runs first, and its schedule settings are copied onto the new
 * instance.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.schedule.quartz.triggers.DWCalendarIntervalTriggerImpl;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.impl.triggers.CalendarIntervalTriggerImpl;
import org.quartz.spi.MutableTrigger;

public class DWCalendarIntervalScheduleBuilder extends CalendarIntervalScheduleBuilder {

    @Override
    public MutableTrigger build() {

        CalendarIntervalTriggerImpl st = (CalendarIntervalTriggerImpl) super.build();

        // Only schedule settings move across; TriggerBuilder sets identity, start and end times
        // and job data on the returned trigger afterwards.
        DWCalendarIntervalTriggerImpl dwst = new DWCalendarIntervalTriggerImpl();

        dwst.setRepeatInterval(st.getRepeatInterval());
        dwst.setRepeatIntervalUnit(st.getRepeatIntervalUnit());
        dwst.setMisfireInstruction(st.getMisfireInstruction());
        dwst.setTimeZone(st.getTimeZone());
        dwst.setPreserveHourOfDayAcrossDaylightSavings(st.isPreserveHourOfDayAcrossDaylightSavings());
        dwst.setSkipDayIfHourDoesNotExist(st.isSkipDayIfHourDoesNotExist());

        return dwst;
    }


}
