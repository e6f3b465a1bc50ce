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

/**
 * Contract for one scheduler instance wrapping the DW scheduler.
 */
public interface SingleQuartz {
    void startup() throws Exception;

    void shutdown() throws Exception;

    String getSchedulerName() throws SchedulerException;

    DWStdScheduler getScheduler();

    /**
     * Add job into quartz
     * @param jobDetail
     * @throws Exception
     */
    void addJob(JobDetail jobDetail) throws Exception;

    /**
     * Run immediately
     * @param jobKey
     */
    void triggerJob(JobKey jobKey);

    /**
     * Schedule job into quartz
     * @param trigger
     * @param jobDetail
     * @throws Exception
     */
    void scheduleJob(Trigger trigger, JobDetail jobDetail) throws Exception;

    /**
     * Schedule job into quartz
     * @param triggerSet
     * @param jobDetail
     */
    void scheduleJob(Set<Trigger> triggerSet, JobDetail jobDetail) throws Exception;

    /**
     * Schedule multi jobs into quartz
     * @param triggersAndJob
     * @throws Exception
     */
    void scheduleJobs(Map<JobDetail, Set<? extends Trigger>> triggersAndJob) throws Exception;

    /**
     * To realise specific quartz store
     * @param updateBatchPojos
     * @throws Exception
     */
    void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception;

    /**
     * Unschedule job from quartz
     * @param triggerName
     * @param triggerGroup
     * @throws Exception
     */
    void unScheduleJob(String triggerName, String triggerGroup) throws Exception;

    /**
     * Remove job from quartz
     * @param name
     */
    boolean deleteJob(String name);

    /**
     * Remove job from quartz
     * @param jobKey
     */
    boolean deleteJob(JobKey jobKey);

    /**
     * Update job data map
     * @param jobKey
     * @param map
     * @throws Exception
     */
    boolean updateJobData(JobKey jobKey, Map<String, Object> map) throws Exception;

}
