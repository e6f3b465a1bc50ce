/*
 * Provides Quartz scheduler operations on top of whatever scheduler the subclass returns from
 * getScheduler(), which every method looks up again on each call. Some operations pass
 * SchedulerException to the caller. triggerJob and both deleteJob methods instead log it through
 * DWScheduleExceptionUtils and return a fallback value. scheduleJob with a single trigger is a mix
 * of the two: it logs a warning for a trigger that can never fire and rethrows any other scheduler
 * error. Jobs and triggers are stored with replace set to true, so an existing job or trigger with
 * the same key is overwritten.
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

public abstract class BaseQuartz implements SingleQuartz{
    private static final String CLASS_TAG = "[DWSchedule.Quartz]";
    private static final Log log = LogFactory.getLog(BaseQuartz.class);

    public void addJob(JobDetail jobDetail) throws Exception {
        // The first true replaces a stored job with the same key; the second lets a non-durable
        // job be stored while it waits for a trigger.
        this.getScheduler().addJob(jobDetail, true, true);
    }

    public void triggerJob(JobKey jobkey) {
        try {
            this.getScheduler().triggerJob(jobkey);
        } catch (SchedulerException e) {
            DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
        }
    }

    public void scheduleJob(Trigger trigger, JobDetail jobDetail) throws Exception {
        try{
            this.getScheduler().scheduleJob(jobDetail, trigger);
        }catch (SchedulerException e){
            // Quartz rejects a trigger whose schedule gives no fire time with a message ending
            // this way; that case is only logged, so the job is not stored and the caller goes on.
            // Every other scheduler error is rethrown.
            if(e.getMessage() !=null && e.getMessage().endsWith("' will never fire.")){
                log.warn(CLASS_TAG + " " + e.getMessage());
            }
            else{
                throw e;
            }
        }
    }

    public void scheduleJob(Set<Trigger> triggers, JobDetail jobDetail) throws Exception {
        // The true argument replaces any existing job and triggers with the same keys.
        this.getScheduler().scheduleJob(jobDetail, triggers, true);;
    }    

    public void scheduleJobs(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs) throws Exception {
        this.getScheduler().scheduleJobs(triggersAndJobs, true);
    }

    public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception{
        // Passes the batch with the flag true straight to the scheduler; what it deletes and
        // stores is decided there.
        this.getScheduler().deleteBeforeStoreJobsAndTriggers(updateBatchPojos, true);
    }

    public void unScheduleJob(String jobName, String groupName) throws Exception {
        JobKey key = new JobKey(jobName, groupName);
        // Each trigger of the job is unscheduled one at a time, and the job itself is not deleted
        // here. A job with no triggers leaves nothing to do.
        List<? extends Trigger> triggers = this.getScheduler().getTriggersOfJob(key);
        if(triggers.size() > 0){
            for(int i = 0 ; i < triggers.size() ; i++){
                this.getScheduler().unscheduleJob(triggers.get(i).getKey());
            }
        }
    }

    public boolean deleteJob(String groupName) {
        boolean result = false;
        try {
            Set<JobKey> jobKeys = this.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(groupName));
            if(jobKeys!=null && jobKeys.size()>0){
                // Only the outcome for the last key is kept. For example, if job A is deleted and
                // job B is not found, the method returns false. An empty group returns true, and a
                // logged SchedulerException returns the value reached so far.
                for (JobKey jobKey : jobKeys) {
                    if(this.getScheduler().deleteJob(jobKey)){
                        result = true;
                    }else{
                        result = false;
                    }
                }
            }else{
                result = true;
            }
        } catch (SchedulerException e) {
            DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
        }
        return result;
    }

    public boolean deleteJob(JobKey jobKey) {
        try {
            return this.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
        }
        return false;
    }
    
    public boolean updateJobData(JobKey jobkey, Map<String, Object> newJobDataMap) throws Exception {
        // The cast requires the scheduler to return a JobDetailImpl. A missing job is skipped, but
        // the method still returns true.
        JobDetailImpl jobDetail = (JobDetailImpl)this.getScheduler().getJobDetail(jobkey);
        if(jobDetail != null){
            // Durability is forced because re-adding a job through addJob without a trigger is
            // refused by Quartz for non-durable jobs.
            jobDetail.setDurability(true);
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            for(Map.Entry<String, Object> newJobData : newJobDataMap.entrySet()){
                // New keys are added and existing keys are overwritten. Keys absent from
                // newJobDataMap keep their old values.
                jobDataMap.put(newJobData.getKey().toString(), newJobData.getValue());
            }
            // Replaces the stored job so that the merged data map is persisted.
            this.getScheduler().addJob(jobDetail, true);
        }
        return true;
    }
    
}
