/*
 * Declares the scheduling operations the application uses over a DWStdScheduler: storing,
 * triggering, scheduling, unscheduling and deleting jobs, editing their data, and controlling the
 * scheduler's lifecycle. BaseQuartz implements all of them except startup, shutdown,
 * getSchedulerName and getScheduler, which concrete subclasses must provide.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.schedule.entity.UpdateBatchPojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.DWStdScheduler;

public interface Quartz {
    void addJob(JobDetail jobDetail) throws Exception;
    void triggerJob(JobKey jobkey);
    void scheduleJob(Trigger trigger, JobDetail jobDetail) throws Exception;
    void scheduleJob(Set<Trigger> triggers, JobDetail jobDetail) throws Exception;
    void scheduleJobs(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs) throws Exception;
    void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception;
    void unScheduleJob(String jobName, String groupName) throws Exception;
    boolean deleteJob(String groupName);
    boolean deleteJob(JobKey jobKey);
    boolean updateJobData(JobKey jobkey, Map<String, Object> newJobDataMap) throws Exception;
    void startup() throws Exception;
    void shutdown() throws Exception;
    String getSchedulerName() throws SchedulerException;
    /**
     * Each BaseQuartz operation calls this on every use, so it must return a usable scheduler for
     * the whole life of the object.
     */
    DWStdScheduler getScheduler();
}
