/*
 * Builds triggers through TriggerService's static factories and checks their fire times without
 * running a scheduler. fireTimes drives an OperableTrigger as a scheduler would: it computes the
 * first fire time, then calls triggered to advance to the next one. Dates are parsed and formatted
 * to the minute in the JVM's default time zone, so every expectation is a wall-clock time.
 */
package com.drarenor.app.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.quartz.triggers.DWCalendarIntervalTriggerImpl;
import com.drarenor.app.schedule.quartz.triggers.DWSimpleTriggerImpl;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.quartz.DateBuilder;
import org.quartz.JobDataMap;
import org.quartz.Trigger;
import org.quartz.impl.triggers.RecurrenceRuleTriggerImpl;
import org.quartz.spi.OperableTrigger;

/**
 * The triggers each schedule type is built into: cron (periodic, type 2), calendar interval and
 * counted simple (type 3), recurrence rule (type 4).
 */
class TriggerServiceTest {

    static Date at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
    }

    /**
     * Null passes through so that an exhausted trigger shows up as a null entry.
     */
    static String fmt(Date time) {
        return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
    }

    /** The first fire times of a trigger, as its scheduler works them out. */
    static String[] fireTimes(Trigger trigger, int count) {
        OperableTrigger operable = (OperableTrigger) trigger;
        String[] times = new String[count];
        // No calendar is passed to either call. Once the trigger has no more fires,
        // getNextFireTime returns null and every later entry stays null, e.g. a simple trigger
        // with repeat count 2 gives three times and then null.
        Date next = operable.computeFirstFireTime(null);
        for (int i = 0; i < count; i++) {
            times[i] = fmt(next);
            operable.triggered(null);
            next = operable.getNextFireTime();
        }
        return times;
    }

    @Test
    void periodicScheduleBecomesCronTriggers() throws Exception {
        ScheduleTimeDO weekdays = new ScheduleTimeDO();
        weekdays.setTime("8,30,0");
        weekdays.setWeek("MON,WED");
        DWScheduleQuartzInfo info = new DWScheduleQuartzInfo();
        info.setDetail(weekdays);
        // "0 30 8 " supplies the second, minute and hour fields, and getExpList supplies the day
        // fields for MON,WED.
        String cron = "0 30 8 " + info.getExpList().get(0);
        Trigger trigger = TriggerService.createTrigger("s1(0)", "s1", cron, 0, new JobDataMap());
        ((OperableTrigger) trigger).setStartTime(at("2024-01-01 00:00"));
        assertEquals("2024-01-03 08:30", fmt(trigger.getFireTimeAfter(at("2024-01-01 09:00"))));
        assertEquals("2024-01-08 08:30", fmt(trigger.getFireTimeAfter(at("2024-01-03 09:00"))));

        ScheduleTimeDO monthEnds = new ScheduleTimeDO();
        monthEnds.setTime("23,0,0");
        monthEnds.setDayOfMonth("15,L");
        DWScheduleQuartzInfo lastDay = new DWScheduleQuartzInfo();
        lastDay.setDetail(monthEnds);
        // Each entry of "15,L" becomes its own expression, with any month and "?" for the day of
        // week.
        assertEquals(Arrays.asList("15 * ?", "L * ?"), lastDay.getExpList());
    }

    @Test
    void calendarIntervalStartsOnItsGridAfterNowAndACountedOneEnds() throws Exception {
        long hour = 3600000L;
        // The start is 5 h 1 min ago. On a 2 hour grid, start+2h and start+4h are past and
        // start+6h lies 59 minutes ahead, so that is the first fire.
        Date start = new Date(System.currentTimeMillis() - 5 * hour - 60000L);
        Trigger every2Hours = TriggerService.createCalendarTrigger("s3", "s3", 2, DateBuilder.IntervalUnit.HOUR, start, null, new JobDataMap());
        assertTrue(every2Hours instanceof DWCalendarIntervalTriggerImpl);
        Date first = ((OperableTrigger) every2Hours).computeFirstFireTime(null);
        assertEquals(start.getTime() + 6 * hour, first.getTime());

        Date later = new Date(System.currentTimeMillis() + hour);
        // Repeat count 2 means three fires, at later, later+10 min and later+20 min; the fourth
        // entry is null.
        Trigger threeTimes = TriggerService.createSimpleTrigger("s3b", "s3b", 10, DateBuilder.IntervalUnit.MINUTE, later, null, 2, new JobDataMap());
        assertTrue(threeTimes instanceof DWSimpleTriggerImpl);
        String[] times = fireTimes(threeTimes, 4);
        assertEquals(fmt(new Date(later.getTime() + 20 * 60000L)), times[2]);
        assertNull(times[3]);
    }

    @Test
    void countedTriggersInSecondsAndWeeksKeepTheirInterval() throws Exception {
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        Trigger every5Seconds = TriggerService.createSimpleTrigger("s3c", "s3c", 5, DateBuilder.IntervalUnit.SECOND, later, null, 2, new JobDataMap());
        // Each interval is added to the start exactly: 5 s is 5000 ms and 2 weeks is 14 × 24 ×
        // 3600000 = 1209600000 ms.
        assertEquals(later.getTime() + 5000L, every5Seconds.getFireTimeAfter(later).getTime());
        Trigger every2Weeks = TriggerService.createSimpleTrigger("s3d", "s3d", 2, DateBuilder.IntervalUnit.WEEK, later, null, 2, new JobDataMap());
        assertEquals(later.getTime() + 14 * 24 * 3600000L, every2Weeks.getFireTimeAfter(later).getTime());
    }

    @Test
    void recurrenceRuleTriggersFollowTheRule() throws Exception {
        // Starting Wednesday 2024-01-03 gives Friday the 5th in the first week. INTERVAL=2 skips
        // the week of the 8th, then Monday 15, Friday 19 and Monday 29 follow, all at the start's
        // 07:15.
        Trigger weekly = TriggerService.createRecurrenceRuleTrigger("s4", "s4", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR",
                at("2024-01-03 07:15"), null, new JobDataMap());
        assertTrue(weekly instanceof RecurrenceRuleTriggerImpl);
        assertEquals(Arrays.asList("2024-01-05 07:15", "2024-01-15 07:15", "2024-01-19 07:15", "2024-01-29 07:15"),
                Arrays.asList(fireTimes(weekly, 4)));

        Trigger lastDayOfMonth = TriggerService.createRecurrenceRuleTrigger("s5", "s5", "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=-1",
                at("2024-01-31 12:00"), null, new JobDataMap());
        // BYMONTHDAY=-1 picks the last day of each month, which in 2024 falls on February 29.
        assertEquals(Arrays.asList("2024-01-31 12:00", "2024-02-29 12:00", "2024-03-31 12:00"), Arrays.asList(fireTimes(lastDayOfMonth, 3)));

        // The start, January 10, is after January's first Monday, so the first fire is February 5.
        // COUNT=2 stops after March 4, which is also the final fire time.
        Trigger firstMondays = TriggerService.createRecurrenceRuleTrigger("s6", "s6", "FREQ=MONTHLY;INTERVAL=1;BYDAY=1MO;COUNT=2",
                at("2024-01-10 09:00"), null, new JobDataMap());
        assertEquals(Arrays.asList("2024-02-05 09:00", "2024-03-04 09:00", null), Arrays.asList(fireTimes(firstMondays, 3)));
        assertEquals("2024-03-04 09:00", fmt(firstMondays.getFinalFireTime()));

        // From 00:05 every 15 minutes, fires land on minutes 05, 20, 35 and 50, so after 10:24
        // comes 10:35. The end time of February 1 comes before UNTIL, so after January 31 23:55
        // the next slot, 00:05, is past the end and null is returned.
        Trigger minutely = TriggerService.createRecurrenceRuleTrigger("s7", "s7", "FREQ=MINUTELY;INTERVAL=15;UNTIL=20240301T000000",
                at("2024-01-01 00:05"), at("2024-02-01 00:00"), new JobDataMap());
        assertEquals("2024-01-20 10:35", fmt(minutely.getFireTimeAfter(at("2024-01-20 10:24"))));
        assertNull(minutely.getFireTimeAfter(at("2024-01-31 23:55")));

        // The factory rejects a DAILY rule combined with BYMONTHDAY by throwing
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TriggerService.createRecurrenceRuleTrigger("s8", "s8",
                "FREQ=DAILY;BYMONTHDAY=3", at("2024-01-01 00:00"), null, new JobDataMap()));
    }
}
