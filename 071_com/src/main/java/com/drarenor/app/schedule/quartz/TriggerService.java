/*
 * Static factory helpers that turn scheduling parameters into Quartz JobDetail and Trigger
 * objects. They build cron triggers with a chosen misfire policy, calendar-interval and simple
 * triggers, and recurrence-rule triggers. The interval and simple triggers go through the DW
 * builders, so the built trigger is the DW subclass. Every trigger gets the given name, group and
 * job data; the class holds no state, so the methods can be called in any order.
 */
package com.drarenor.app.schedule.quartz;

import java.util.Date;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class TriggerService {


    /**
     * Values other than -1, 1 and 2 leave the cron builder at its default smart policy, so 0 and
     * the default branch build identical triggers. An unparsable cronExpression makes cronSchedule
     * throw a runtime exception before any trigger exists.
     */
    public static Trigger createTrigger(String triggerName, String triggerGroup, String cronExpression,
                                        int misfirePolicy, JobDataMap jobData) {
        // create trigger instance
        Trigger trigger;
        switch(misfirePolicy) {
            /**
             * 0: MISFIRE_INSTRUCTION_SMART_POLICY：
             *      Default, behavior depends on the trigger type.
             * -1: MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY：
             *      After recovery, all missed executions are triggered sequentially, then the normal schedule is followed.
             * 1: MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
             *      After recovery, the trigger fires once immediately, then the normal schedule is followed.
             * 2: MISFIRE_INSTRUCTION_DO_NOTHING:
             *      After recovery, missed executions are skipped and the normal schedule is followed.
             * Any other value falls back to the default policy.
             */

            case -1: // all missed trigger times are sequential
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                        .withSchedule(CronScheduleBuilder
                                .cronSchedule(cronExpression)
                                .withMisfireHandlingInstructionIgnoreMisfires())
                        .usingJobData(jobData)
                        .build();
                break;
            case 0: // default misfire policy
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                        .withSchedule(CronScheduleBuilder
                                .cronSchedule(cronExpression))
                        .usingJobData(jobData)
                        .build();
                break;
            case 1: // all missed executions are fired only once
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                        .withSchedule(CronScheduleBuilder
                                .cronSchedule(cronExpression)
                                .withMisfireHandlingInstructionFireAndProceed())
                        .usingJobData(jobData)
                        .build();
                break;
            case 2: // missed executions are skipped
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                        .withSchedule(CronScheduleBuilder
                                .cronSchedule(cronExpression)
                                .withMisfireHandlingInstructionDoNothing())
                        .usingJobData(jobData)
                        .build();
                break;
            default:
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                        .withSchedule(CronScheduleBuilder
                                .cronSchedule(cronExpression))
                        .usingJobData(jobData)
                        .build();
                break;
        }
        return trigger;
    }

    /**
     * setJobData replaces rather than merges, so jobDataMap becomes the detail's whole data.
     * Quartz builds the detail as non-durable unless told otherwise.
     */
    public static JobDetail createJobDetail(String jobName, String jobGroup, JobDataMap jobDataMap, Class<? extends Job> jobClass) throws ClassNotFoundException {
        JobDetail jobDetail = JobBuilder.newJob(jobClass)
                .withIdentity(jobName, jobGroup)
                .setJobData(jobDataMap)
                .build();
        return jobDetail;
    }

    // customized create schedule by timeInterval & unit
    public static Trigger createCalendarTrigger(String triggerName, String triggerGroup, int timeInterval,
                                                DateBuilder.IntervalUnit unit,
                                                Date startTime, Date endTime, JobDataMap jobData) {
        Trigger trigger = null;
        // The DW builder makes TriggerBuilder.build return a DWCalendarIntervalTriggerImpl.
        // Calendar units keep wall-clock meaning, so MONTH or a DAY across a daylight-saving
        // change is not a fixed number of milliseconds.
        CalendarIntervalScheduleBuilder cb = new DWCalendarIntervalScheduleBuilder();
        cb.withInterval(timeInterval, unit);
        // The two branches differ only in endAt; with endTime null the trigger repeats with no
        // end.
        if(endTime != null) {
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                    .withSchedule(cb)
                    .startAt(startTime).endAt(endTime)
                    .usingJobData(jobData)
                    .build();
        } else {
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                    .withSchedule(cb)
                    .startAt(startTime)
                    .usingJobData(jobData)
                    .build();
        }
        return trigger;
    }

    public static Trigger createSimpleTrigger(String triggerName, String triggerGroup, int timeInterval,
                                              DateBuilder.IntervalUnit unit,
                                              Date startTime, Date endTime, Integer repeat, JobDataMap jobData) {
        Trigger trigger = null;
        // The DW builder yields a DWSimpleTriggerImpl. Units here become fixed durations, so
        // unlike createCalendarTrigger a DAY or WEEK interval ignores daylight-saving shifts.
        SimpleScheduleBuilder ssb = new DWSimpleScheduleBuilder();
        // MONTH, YEAR and MILLISECOND set no interval, so the builder default of zero is used and
        // Quartz refuses such a trigger once it repeats.
        switch(unit) {
            case SECOND:
                ssb.withIntervalInSeconds(timeInterval);
                break;
            case MINUTE:
                ssb.withIntervalInMinutes(timeInterval);
                break;
            case HOUR:
                ssb.withIntervalInHours(timeInterval);
                break;
            case DAY:
                // For example, DAY with timeInterval 2 becomes a 48-hour interval, and WEEK with 1
                // becomes 168 hours.
                ssb.withIntervalInHours(timeInterval * 24);
                break;
            case WEEK:
                ssb.withIntervalInHours(timeInterval * 24 * 7);
                break;
            default: break;
        }
        TriggerBuilder builder = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
                .withSchedule((ScheduleBuilder) ssb.withRepeatCount(repeat))
                .startAt(startTime)
                .usingJobData(jobData);
        // A given end time stops firing even if repeats remain; without one, only the repeat count
        // bounds the trigger.
        if(endTime != null)
            builder.endAt(endTime);
        trigger = builder.build();
        return trigger;
    }

    /**
     * Unlike the other helpers, this one always calls endAt; a null endTime simply leaves the end
     * unset. The rrule string is handed to the builder as given.
     */
    public static Trigger createRecurrenceRuleTrigger(String triggerName, String triggerGroup, String rrule,
                                                      Date startTime, Date endTime, JobDataMap jobData) {
        RecurrenceRuleScheduleBuilder builder = RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(rrule);
        return TriggerBuilder.newTrigger()
                .withIdentity(triggerName, triggerGroup)
                .withSchedule(builder)
                .startAt(startTime)
                .endAt(endTime)
                .usingJobData(jobData)
                .build();
    }

}
