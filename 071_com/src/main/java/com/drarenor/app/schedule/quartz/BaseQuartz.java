/*
 * Adapts a DWStdScheduler, supplied by the subclass through getScheduler, to the Quartz interface:
 * each operation fetches the scheduler again and delegates to it. Triggering and deleting catch
 * SchedulerException, log it under CLASS_TAG and report through return values. Adding, scheduling
 * and data updates let failures propagate, except triggers that can never fire.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;

public abstract class BaseQuartz implements Quartz {
    private static final String CLASS_TAG = "[DWSchedule.Quartz]";
    private final static Log log = LogFactory.getLog(BaseQuartz.class);

    @Override
    public void addJob(JobDetail jobDetail) throws Exception {
        this.getScheduler().addJob(jobDetail, true,true);
    }

    @Override
    public void triggerJob(JobKey jobkey) {
        try {
            this.getScheduler().triggerJob(jobkey);
        } catch (SchedulerException e) {
            DWScheduleExceptionUtils.log(log,CLASS_TAG,e);
        }
    }

    @Override
    public void scheduleJob(Trigger trigger, JobDetail jobDetail) throws Exception {
        try {
            this.getScheduler().scheduleJob(jobDetail,trigger);
        } catch (SchedulerException e){
            // Quartz rejects a trigger whose schedule yields no first fire time with a message
            // ending this way; that case is logged as a warning and the caller returns normally.
            // Any other scheduling error is rethrown.
            if(e.getMessage() != null && e.getMessage().endsWith("' will never fire.")){
                log.warn(CLASS_TAG + " " + e.getMessage());
                return;
            }

            throw e;
        }
    }

    @Override
    public void scheduleJob(Set<Trigger> triggers, JobDetail jobDetail) throws Exception {
        this.getScheduler().scheduleJob(jobDetail, triggers, true);
    }

    @Override
    public void scheduleJobs(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs) throws Exception {
        this.getScheduler().scheduleJobs(triggersAndJobs, true);
    }

    @Override
    public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception {
        this.getScheduler().deleteBeforeStoreJobsAndTriggers(updateBatchPojos, true);
    }

    @Override
    public void unScheduleJob(String jobName, String groupName) throws Exception {
        JobKey key = new JobKey(jobName, groupName);
        List<? extends Trigger> triggers = this.getScheduler().getTriggersOfJob(key);
        // Every trigger of the job is unscheduled one at a time; the job key itself is not deleted
        // here, and a job with no triggers leaves nothing to do.
        if(triggers.size() > 0) {
            for (int i = 0 ; i < triggers.size() ; i ++) {
                this.getScheduler().unscheduleJob(triggers.get(i).getKey());
            }
        }
    }

    @Override
    public boolean deleteJob(String groupName) {
        boolean result = false;
        try {
            Set<JobKey> jobKeys = this.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(groupName));
            if (jobKeys != null && jobKeys.size() > 0) {
                for (JobKey jobKey : jobKeys) {
                    // Each iteration overwrites result, so after the loop it reflects only the key
                    // visited last: for keys A then B, where A fails and B succeeds, the method
                    // returns true.
                    if (this.getScheduler().deleteJob(jobKey)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                // A group with no jobs counts as success.
                result = true;
            }
        } catch (SchedulerException e) {
            // The method then returns whatever result held at this point: false if listing the
            // keys failed, otherwise the outcome of the last completed deletion.
            DWScheduleExceptionUtils.log(log,CLASS_TAG,e);
        }
        return result;
    }

    @Override
    public boolean deleteJob(JobKey jobKey) {
        try {
            return this.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            DWScheduleExceptionUtils.log(log,CLASS_TAG,e);
            // False covers both a key that was not found and a scheduler error.
            return false;
        }
    }

    @Override
    public boolean updateJobData(JobKey jobkey, Map<String, Object> newJobDataMap) throws Exception {
        JobDetailImpl jobDetail = (JobDetailImpl) this.getScheduler().getJobDetail(jobkey);
        if (jobDetail != null) {
            // Marked durable so the detail can be stored again through addJob even when no trigger
            // refers to it.
            jobDetail.setDurability(true);
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // New entries are merged into the existing map: matching keys are overwritten and the
            // rest are kept.
            for (Map.Entry<String, Object> newJobData : newJobDataMap.entrySet()) {
                jobDataMap.put(newJobData.getKey().toString(), newJobData.getValue());
            }
            this.getScheduler().addJob(jobDetail, true);
        }

        // True is returned even when no job exists for the key, so the result does not tell
        // whether anything changed.
        return true;
    }
}
