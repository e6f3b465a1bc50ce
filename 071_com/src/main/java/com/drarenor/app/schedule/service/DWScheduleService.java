/*
 * Builds Quartz job and trigger pairs from a DWScheduleQuartzInfo request, which DWJobService
 * first turns into a JobDataMap. The supported modes are run-once-now, specific start time, cron
 * by single time or by interval, fixed millisecond interval, calendar interval and recurrence
 * rule. Each mode's private builder returns a ScheduleJob, and two public entry points share it:
 * add* registers the pair at once through SingleQuartz, while get*TriggersAndJobs returns a
 * JobDetail-to-triggers map that callers can collect and hand to addSchedules for one batch
 * registration. Builders that catch an exception log it with CLASS_TAG and rethrow it.
 */
package com.drarenor.app.schedule.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.entity.InternalTime;
import com.drarenor.app.schedule.entity.ScheduleJob;
import com.drarenor.app.schedule.entity.SingleTime;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.quartz.SingleQuartz;
import com.drarenor.app.schedule.quartz.TriggerService;
import com.drarenor.app.schedule.quartz.job.DWJobInvoker;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.DWStdScheduler;

public class DWScheduleService {
    
    /**
     * Prefix passed to DWScheduleExceptionUtils so that log lines from this class can be told
     * apart.
     */
    private static final String CLASS_TAG = "[DWSchedule.DWScheduleService]";

    private final Log log = LogFactory.getLog(this.getClass());

    /**
     * Every registration, trigger, unschedule and delete in this class goes through this wrapper;
     * the class itself keeps no schedule state.
     */
    private SingleQuartz quartz;

    /**
     * Supplies the JobDataMap for every mode and also runs jobs directly for executeSchedule.
     */
    private DWJobService jobService;

    public DWScheduleService(SingleQuartz quartz,DWJobService jobService){
        this.quartz = quartz;
        this.jobService = jobService;
    }

    /**
     * 背景任務(僅執行一次)
     *
     * 特性:
     * 1. 執行一次
     * @param quartzInfo
     * @return boolean
     * @throws Exception
     */
    public boolean executeJob(DWScheduleQuartzInfo quartzInfo) throws Exception {

        try{

            // The map must already hold "schedule_id" and "job_name", because the job key is read
            // back from it below rather than from quartzInfo.
            JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);
            // Schedule type "0" marks a run-once background execution, as opposed to the
            // trigger-driven modes.
            jobDataMap.put("schedule_type", "0");

            String scheduleId = jobDataMap.getString("schedule_id");
            String jobName = jobDataMap.getString("job_name");

            JobDetail jobDetail = TriggerService.createJobDetail(jobName, scheduleId, jobDataMap, DWJobInvoker.class);

            // The job is stored first because triggerJob looks the job up by its key, so firing
            // before storing would fail.
            this.quartz.addJob(jobDetail);
            this.quartz.triggerJob(jobDetail.getKey());
            return true;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    /**
     * 執行自行追加之Schedule
     *
     * 特性：
     * 1.將ScheduleId、JobName屬性，做為要執行的對象Key
     *
     * @param scheduleId
     * @param jobName
     * @return boolean
     */
    public boolean executeSchedule(String scheduleId, String jobName) {

        try{
            // Runs the job at once through DWJobService, not through a Quartz trigger. The rethrow
            // below compiles without a throws clause only because this call raises no checked
            // exception.
            this.jobService.executeJob(jobName,scheduleId);
            return true;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    /**
     * 新增排程(內定模式)
     *
     * @param quartzInfo
     * @return boolean
     * @throws Exception
     */
    public boolean addSchedule(DWScheduleQuartzInfo quartzInfo) throws Exception {

        try{

            // 取得Job資料
            JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);

            // 建立JobDetail
            String jobName = quartzInfo.getJobName();

            // No trigger is created, so the job is only stored and will not fire until something
            // else triggers or schedules it.
            JobDetail jobDetail = TriggerService.createJobDetail(jobName, quartzInfo.getScheduleId(), jobDataMap, DWJobInvoker.class);

            // 新增至排程
            this.quartz.addJob(jobDetail);
            return true;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    /**
     * 新增排程(特定時間模式)
     *
     * @param quartzInfo
     * @return boolean
     * @throws Exception
     */
    public boolean addScheduleRunAtSpecificTime(DWScheduleQuartzInfo quartzInfo) throws Exception {

        // The builder always puts exactly one trigger in the set, so taking the first element
        // picks that trigger.
        ScheduleJob scheduleJob = this.scheduleRunAtSpecificTime(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        Trigger trigger = triggers.iterator().next();

        // 新增至排程
        this.quartz.scheduleJob(trigger, jobDetail);
        return true;
    }

    /**
     * Accepts maps merged from the get*TriggersAndJobs methods, so many schedules can be
     * registered in a single scheduler call.
     */
    public boolean addSchedules(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs) throws Exception {
        // 新增至排程
        this.quartz.scheduleJobs(triggersAndJobs);
        return true;
    }

    /**
     * 刪除排程前存儲trigger和job
     * @param updateBatchPojos
     */
    public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception {
        // Delegates the whole batch to SingleQuartz before schedules are removed.
        this.quartz.deleteBeforeStoreJobsAndTriggers(updateBatchPojos);
    }


    /**
     * Same build as addScheduleRunAtSpecificTime, but the pair is returned for batch registration
     * instead of being scheduled.
     */
    public Map<JobDetail, Set<? extends Trigger>> getScheduleRunAtSpecificTimeTriggersAndJobs(DWScheduleQuartzInfo quartzInfo) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();
        ScheduleJob scheduleJob = this.scheduleRunAtSpecificTime(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        triggersAndJobs.put(jobDetail,triggers);
        return triggersAndJobs;
    }

    /**
     * The trigger has no schedule builder, so Quartz gives it its default simple schedule and it
     * fires once, at the parsed time or at once. The trigger uses the same name and group as the
     * job, jobName in group scheduleId.
     */
    private ScheduleJob scheduleRunAtSpecificTime(DWScheduleQuartzInfo quartzInfo) throws Exception {

        try{
            // 將日期字串轉換成時間
            SimpleDateFormat dateSDF = new SimpleDateFormat("yyyyMMdd HHmmss");

            // 取得Job資料
            JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);

            // 將指定觸發日期字串，轉換為日期物件
            Date specificDate = null;
            // When assignTime is null or empty, the trigger starts now. Otherwise the text must
            // match "yyyyMMdd HHmmss", for example "20240101 083000", or parse throws.
            if(quartzInfo.getDetail().getAssignTime()!=null && quartzInfo.getDetail().getAssignTime().length()>0){
                specificDate = dateSDF.parse(quartzInfo.getDetail().getAssignTime());
            }

            // 建立JobDetail
            String jobName = quartzInfo.getJobName();

            String scheduleId = quartzInfo.getScheduleId();

            // Binding of the trigger to this job happens when both are passed together to
            // scheduleJob or scheduleJobs, not on the trigger itself.
            JobDetail jobDetail = TriggerService.createJobDetail(jobName, scheduleId, jobDataMap, DWJobInvoker.class);

            // 建立Trigger
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, scheduleId)
                                .startAt(specificDate != null ? specificDate : new Date())
                                .build();

            Set<Trigger> triggers = new HashSet<>();
            triggers.add(trigger);

            ScheduleJob scheduleJob = new ScheduleJob(jobDetail,triggers);

            return scheduleJob;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    /**
     * 新增排程(自行指定排程週期模式)
     */
    public boolean addSchedulePeriodically(DWScheduleQuartzInfo quartzInfo) throws Exception {

        try{
            JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);
            List<String> expList = quartzInfo.getExpList();

            // A single time wins over an interval list. If both are null, nothing is built or
            // scheduled, yet the method still returns true.
            if(quartzInfo.getSingleTime() != null) {
                this.addScheduleJobBySingleTime(quartzInfo.getScheduleId(), jobDataMap, quartzInfo.getJobName(), quartzInfo.getSingleTime(), expList);
            } else if (quartzInfo.getInternalTimeList() != null){
                this.addScheduleJobByInternalTime(quartzInfo.getScheduleId(), jobDataMap, quartzInfo.getInternalTimeList(), expList);
            }
            return true;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    public Map<JobDetail, Set<? extends Trigger>> getSchedulePeriodicallyTriggersAndJobs(DWScheduleQuartzInfo quartzInfo) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();
        try{
            JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);
            List<String> expList = quartzInfo.getExpList();

            if(quartzInfo.getSingleTime() != null) {
                triggersAndJobs = this.getScheduleJobBySingleTimeTriggersAndJobs(quartzInfo.getScheduleId(), jobDataMap, quartzInfo.getJobName(), quartzInfo.getSingleTime(), expList);
            } else if (quartzInfo.getInternalTimeList() != null) {
                triggersAndJobs = this.getScheduleJobByInternalTimeTriggersAndJobs(quartzInfo.getScheduleId(), jobDataMap, quartzInfo.getInternalTimeList(), expList);
            }
            // Returns an empty map when the request has neither a single time nor an interval
            // list.
            return triggersAndJobs;
        }catch(Exception e){
            DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            throw e;
        }
    }

    private void addScheduleJobBySingleTime(String scheduleId, JobDataMap jobDataMap, String jobName, SingleTime singleTime, List<String> expList) throws Exception {

        List<ScheduleJob> scheduleJobs = this.scheduleJobBySingleTime(scheduleId,jobDataMap,jobName,singleTime,expList);

        for (ScheduleJob scheduleJob : scheduleJobs){
            JobDetail jobDetail = scheduleJob.getJobDetail();
            Set<Trigger> triggers = scheduleJob.getTriggers();
            // scheduleJobBySingleTime puts one trigger per job, so the first element is the only
            // one.
            Trigger trigger = triggers.iterator().next();

            // 新增至排程
            this.quartz.scheduleJob(trigger, jobDetail);
        }
    }

    private Map<JobDetail, Set<? extends Trigger>> getScheduleJobBySingleTimeTriggersAndJobs(String scheduleId, JobDataMap jobDataMap, String jobName, SingleTime singleTime, List<String> expList) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();

        List<ScheduleJob> scheduleJobs = this.scheduleJobBySingleTime(scheduleId,jobDataMap,jobName,singleTime,expList);

        for (ScheduleJob scheduleJob : scheduleJobs){
            JobDetail jobDetail = scheduleJob.getJobDetail();
            Set<Trigger> triggers = scheduleJob.getTriggers();
            triggersAndJobs.put(jobDetail,triggers);
        }
        return triggersAndJobs;
    }

    /**
     * Creates one job and one cron trigger for each entry of expList, all at the same time of day;
     * an empty expList yields an empty list.
     */
    private List<ScheduleJob> scheduleJobBySingleTime(String scheduleId, JobDataMap jobDataMap, String jobName, SingleTime singleTime, List<String> expList) throws Exception {

        List<ScheduleJob> scheduleJobs = new ArrayList<ScheduleJob>();

        // Only the seconds, minutes and hours cron fields are built here, each followed by a
        // space; each expList entry is appended to supply the remaining Quartz fields. For
        // example, second "0", minute "30", hour "8" gives the prefix "0 30 8 ".
        String cronExp = singleTime.getSecond() +
                " " + singleTime.getMinute() +
                " " + singleTime.getHour() +
                " ";
        // The hot flag is computed once from the time-of-day prefix and shared by all jobs built
        // in the loop.
        jobDataMap.put("is_hot", DistributedScheduleUtils.isHot("cron", cronExp, null));

        for (int i = 0; i < expList.size(); i++){

            try{
                // Job and trigger get the index-suffixed name scheduleId(i) in group scheduleId,
                // for example "S1(0)" and "S1(1)", so each entry has a distinct key.
                JobDetail jobDetail = JobBuilder.newJob(DWJobInvoker.class).withIdentity(scheduleId + "(" + String.valueOf(i) + ")", scheduleId).setJobData(jobDataMap).build();
                Trigger trigger = TriggerService.createTrigger(scheduleId + "(" + String.valueOf(i) + ")", scheduleId, cronExp + expList.get(i), 0, jobDataMap);

                Set<Trigger> triggers = new HashSet<>();
                triggers.add(trigger);

                ScheduleJob scheduleJob = new ScheduleJob(jobDetail,triggers);
                scheduleJobs.add(scheduleJob);
            }catch(Exception e){

                // An exception is rethrown only when its message is non-null, does not start with
                // "CronExpression" and ends with "is invalid.". Any other failure, including one
                // with a null message, is logged and that entry is skipped, so the returned list
                // can be shorter than expList.
                String message = e.getMessage();

                // 例外訊息非預期，外拋例外
                if(message != null &&
                        ! message.startsWith("CronExpression") && message.endsWith("is invalid.")){
                    throw e;
                }

                // 其餘例外僅記錄後略過，繼續建立後續排程
                DWScheduleExceptionUtils.log(this.log,CLASS_TAG,e);
            }
        }

        return scheduleJobs;
    }

    /**
     * Unlike the single-time path, each job here may carry several triggers, so the whole set is
     * registered with the job in one call.
     */
    private void addScheduleJobByInternalTime(String groupName, JobDataMap jobDataMap, List<InternalTime> internalTimeList, List<String> expList) throws Exception {

        List<ScheduleJob> scheduleJobs = this.scheduleJobByInternalTime(groupName,jobDataMap,internalTimeList,expList);

        for (ScheduleJob scheduleJob : scheduleJobs){

            JobDetail jobDetail = scheduleJob.getJobDetail();
            Set<Trigger> triggers = scheduleJob.getTriggers();

            // 新增至排程
            this.quartz.scheduleJob(triggers, jobDetail);
        }
    }

    /**
     * Returns one map entry per interval whose job got at least one trigger.
     */
    private Map<JobDetail, Set<? extends Trigger>> getScheduleJobByInternalTimeTriggersAndJobs(String groupName, JobDataMap jobDataMap, List<InternalTime> internalTimeList, List<String> expList) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();

        List<ScheduleJob> scheduleJobs = this.scheduleJobByInternalTime(groupName,jobDataMap,internalTimeList,expList);

        for (ScheduleJob scheduleJob : scheduleJobs){

            JobDetail jobDetail = scheduleJob.getJobDetail();
            Set<Trigger> triggers = scheduleJob.getTriggers();
            triggersAndJobs.put(jobDetail,triggers);
        }

        return triggersAndJobs;
    }

    /**
     * For each InternalTime entry i, derives a list of partial cron expressions. It then builds
     * one job named "mix"+groupName+i whose triggers are every pairing of those expressions with
     * every expList entry.
     */
    private List<ScheduleJob> scheduleJobByInternalTime(String groupName, JobDataMap jobDataMap, List<InternalTime> internalTimeList, List<String> expList) throws Exception {

        List<ScheduleJob> scheduleJobs = new ArrayList<ScheduleJob>();

        // Every time field is parsed from text, so a non-numeric value raises
        // NumberFormatException and aborts the whole request.
        for(int i = 0; i < internalTimeList.size(); i++){
            InternalTime internalTime = internalTimeList.get(i);

            // 時間間隔(單位依連續週期時間類型)
            int continueTime = Integer.parseInt(internalTime.getContinueTime());

            List<String> internalTimeCronExpList = new ArrayList<>();

            // 連續週期時間類型
            // 1：以分鐘為單位 2：以小時為單位
            String continueType = internalTime.getContinueType();

            // 限制區段by秒鐘
            int startSecond = Integer.valueOf(internalTime.getStartSecond());

            // 限制區段by分鐘
            int startMinute = Integer.valueOf(internalTime.getStartMinute());

            // 限制區段by小時
            int startHour = Integer.valueOf(internalTime.getStartHour());

            // 限制區段by秒鐘
            int endSecond = Integer.valueOf(internalTime.getEndSecond());

            // 限制區段by分鐘
            int endMinute = Integer.valueOf(internalTime.getEndMinute());

            // 限制區段by小時
            int endHour = Integer.valueOf(internalTime.getEndHour());

            // Only hours and then minutes are compared, never seconds. Messages report a 1-based
            // index, so the first entry is "time1".
            if(startHour > endHour){
                String validateMessge = String.format("開始時間晚於結束時間, time%d=%d:%d:%d-%d:%d:%d",
                                                        (i+1),
                                                        startHour,startMinute,startSecond,
                                                        endHour,endMinute,endSecond);
                throw new DWBusinessException(validateMessge);
            }
            if(startHour == endHour){
                if(startMinute > endMinute){
                    String validateMessge = String.format("開始時間晚於結束時間, time%d=%d:%d:%d-%d:%d:%d",
                                                            (i+1),
                                                            startHour,startMinute,startSecond,
                                                            endHour,endMinute,endSecond);
                    throw new DWBusinessException(validateMessge);
                }
            }

            // Minute mode emits one expression per hour in the range, each listing the exact
            // minutes that fire in that hour.
            if(continueType.equals("1")){

                // cron表達式區間秒數允許區間 : 0 - 59
                String second = "0-0";

                // cron表達式 區間分鐘允許範圍 : 0 - 59
                int maxMinute = 59;

                // currentMinute carries across hours so that the step keeps its spacing over an
                // hour boundary instead of restarting at minute 0.
                int currentMinute = startMinute;
                for(int currentHour = startHour; currentHour <= endHour; currentHour++){

                    List<Integer>minutes = new ArrayList<Integer>();

                    int targetMinute = maxMinute;

                    if(currentHour == endHour){

                        targetMinute = endMinute;
                    }

                    // Example: 08:50 to 10:10 with step 15 gives hour 8 [50], then 65 becomes 5,
                    // hour 9 [5,20,35,50], and hour 10 [5]. Each list turns into an expression
                    // such as "0-0 5,20,35,50 9 ".
                    for( ; currentMinute <= targetMinute; currentMinute+=continueTime ){

                        minutes.add(new Integer(currentMinute));
                    }

                    // When the carried minute is already past the limit, the limit minute itself
                    // is used. For 08:50 to 09:00 with step 15, hour 9 gets [0] instead of an
                    // empty field.
                    if(minutes.size() == 0){
                        minutes.add(targetMinute);
                    }

                    String cronExp = second + " " + StringUtils.join(minutes, ",") + " " + currentHour + " ";

                    internalTimeCronExpList.add(cronExp);

                    // Wraps the overshoot into the next hour, for example 65 % 60 = 5.
                    currentMinute%=(maxMinute+1);
                }
            }else if(continueType.equals("2")){

                // Hour mode emits a single expression that fires at the start minute on every
                // step-th hour. For start 08:15, end 18:00 and step 2 it gives "0-0 15-15 8-18/2
                // ", firing at 8:15, 10:15, … 18:15; the end minute and both seconds are not used.
                String second = "0-0";

                String minute =  String.valueOf(startMinute) + "-" + String.valueOf(startMinute);

                String hour =  String.valueOf(startHour) + "-" + String.valueOf(endHour);

                String cronExp = second + " " + minute + " " + hour + "/" + continueTime + " ";

                internalTimeCronExpList.add(cronExp);
            }

            // 以第一個cron表達式判斷是否為高頻觸發
            jobDataMap.put("is_hot", DistributedScheduleUtils.isHot("cron", internalTimeCronExpList.get(0), null));
            // If continueType is neither "1" nor "2", the expression list stays empty and the
            // get(0) call above throws IndexOutOfBoundsException.
            JobDetail jobDetail = TriggerService.createJobDetail("mix" + groupName + i, groupName, jobDataMap, DWJobInvoker.class);

            Set<Trigger> triggers = new HashSet<>();
            // Trigger names join i, j and k with no separator, for example group "S1" with i=0,
            // j=1, k=2 gives "mixS1012".
            for(int j = 0; j < expList.size(); j++){

                for (int k = 0; k < internalTimeCronExpList.size(); k++) {

                    log.debug("[dw quartz create trigger][before]["+ i +"]["+ j +"]["+ k +"]"+ new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS").format(new Date()));
                    Trigger trigger = TriggerService.createTrigger("mix" + groupName + i + j + k, groupName,
                                            internalTimeCronExpList.get(k) + expList.get(j),
                                            0,
                                            jobDataMap);
                    log.debug("[dw quartz create trigger][after]["+ i +"]["+ j +"]["+ k +"]"+ new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS").format(new Date()));

                    log.debug("CronExp("+ i +","+ j +","+ k +"):"+ internalTimeCronExpList.get(k) + expList.get(j));
                    triggers.add(trigger);

                }
            }
            // With an empty expList no trigger exists, so no job is built for this interval.
            if(triggers.size()>0){
                log.debug("[dw quartz schedule job][before]["+ i +"]"+ new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS").format(new Date()));
                ScheduleJob scheduleJob = new ScheduleJob(jobDetail,triggers);
                scheduleJobs.add(scheduleJob);
                log.debug("[dw quartz schedule job][after]["+ i +"]"+ new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS").format(new Date()));
            }
        }

        return scheduleJobs;
    }

    /**
     * 新增排程(執行間隔時間毫秒參數模式)
     */
    public void addSimpleTriggerJob(final String jobName, final String triggerName,
                final String groupName, final Date startDate, final Date endDate,
                final String internalTime, final JobDataMap jobDataMap,
                final Class<? extends Job> jobClass)
                throws Exception {

        // 建立JobDetail
        JobDetail jobDetail = TriggerService.createJobDetail(jobName, groupName, jobDataMap, jobClass);

        // 建立Trigger
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName+startDate.toString(), groupName)
                                .startAt(startDate).withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(Integer.parseInt(internalTime)).repeatForever())
                                .endAt(endDate)
                                .build();

        // The interval is parsed as an int of milliseconds, for example "60000" for one minute,
        // and the trigger repeats until endDate. The trigger name appends startDate.toString(), so
        // a null startDate fails before scheduling.
        this.quartz.scheduleJob(trigger, jobDetail);
    }

    /**
     * 移除排程
     * @throws Exception
     */
    public void removeSchedule(DWScheduleQuartzInfo quartzInfo) throws Exception {

        // Unschedules by job name and scheduleId, the same call disableSchedule makes.
        this.quartz.unScheduleJob(quartzInfo.getJobName(), quartzInfo.getScheduleId());
    }

    /**
     * 移除Job
     * @return : 是否有移除成功
     */
    public boolean deleteJob(String scheduleId) {

        // Returns whatever SingleQuartz reports for deleting by scheduleId.
        return this.quartz.deleteJob(scheduleId);
    }

    public void disableSchedule(String jobName, String scheduleId) throws Exception{

        this.quartz.unScheduleJob(jobName, scheduleId);
    }

    /**
     * The calendar-interval builder puts a single trigger in its set, and that trigger is the one
     * scheduled here.
     */
    public void addScheduleJobByCalendarInterval(DWScheduleQuartzInfo quartzInfo) throws Exception {

        ScheduleJob scheduleJob = this.scheduleJobByCalendarInterval(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        Trigger trigger = triggers.iterator().next();

        // 排程加入至排程器
        this.quartz.scheduleJob(trigger, jobDetail);
    }

    /**
     * Same build as addScheduleJobByCalendarInterval, returned as a map for batch registration.
     */
    public Map<JobDetail, Set<? extends Trigger>> getScheduleJobByCalendarIntervalTriggersAndJobs(DWScheduleQuartzInfo quartzInfo) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();

        ScheduleJob scheduleJob = this.scheduleJobByCalendarInterval(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        triggersAndJobs.put(jobDetail,triggers);
        return triggersAndJobs;
    }

    /**
     * Job and trigger share the group scheduleId, and the trigger also uses scheduleId as its
     * name. A positive repeat count selects a simple trigger with a fixed count; otherwise a
     * calendar-interval trigger runs without a count limit.
     */
    private ScheduleJob scheduleJobByCalendarInterval(DWScheduleQuartzInfo quartzInfo) throws Exception {

        JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);

        String groupName = quartzInfo.getScheduleId();
        String jobName = quartzInfo.getJobName();
        ScheduleTimeDO detail = quartzInfo.getDetail();

        // 觸發間隔時間
        Integer frequency = detail.getFrequency();

        // 觸發時間間隔(1:分鐘最小單位; 2:小時單位; 3:天單位)
        DateBuilder.IntervalUnit unit = null;
        // A null repeatType fails on unboxing in the switch. Values other than 1, 2 and 3 leave
        // unit null, and it is passed on unchanged to TriggerService.
        Integer repeatType = detail.getRepeatType();
        switch(repeatType){

            case 1:{

                unit = DateBuilder.IntervalUnit.MINUTE;
                break;
            }

            case 2:{
                unit = DateBuilder.IntervalUnit.HOUR;
                break;
            }

            case 3:{
                unit = DateBuilder.IntervalUnit.DAY;
                break;
            }
            default:break;
        }

        // 判斷觸發是否為高頻繁
        jobDataMap.put("is_hot", DistributedScheduleUtils.isHot("frequency", null, quartzInfo));

        // 建立JobDetail
        JobDetail jobDetail = TriggerService.createJobDetail(jobName, groupName, jobDataMap, DWJobInvoker.class);

        // 執行次數(當該屬性大於0時，排程設定改為simpletrigger)
        Integer repeat = detail.getRepeatCount();

        // 設定起迄時間
        Date startTime = detail.getStartTime();
        Date endTime = detail.getEndTime();

        Trigger trigger = null;

        // 排程指定次數模式
        if(repeat!=null && repeat.intValue()>0){

            // The request's frequency and unit are passed on together with the start and end
            // times, and the repeat count limits how many times the trigger fires.
            trigger = TriggerService.createSimpleTrigger(groupName,groupName,frequency,unit,startTime,endTime,repeat,jobDataMap);
        }else{

            // 排程無限次數
            trigger = TriggerService.createCalendarTrigger(groupName,groupName,frequency,unit,startTime,endTime,jobDataMap);
        }

        Set<Trigger> triggers = new HashSet<>();
        triggers.add(trigger);
        ScheduleJob scheduleJob = new ScheduleJob(jobDetail,triggers);
        return scheduleJob;
    }

    public void addScheduleJobByRecurrenceRule(DWScheduleQuartzInfo quartzInfo) throws Exception{

        ScheduleJob scheduleJob = this.scheduleJobByRecurrenceRule(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        Trigger trigger = triggers.iterator().next();

        // 排程加入至排程器
        this.quartz.scheduleJob(trigger, jobDetail);
    }

    public Map<JobDetail, Set<? extends Trigger>> getScheduleJobByRecurrenceRuleTriggersAndJobs(DWScheduleQuartzInfo quartzInfo) throws Exception {

        Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();

        ScheduleJob scheduleJob = this.scheduleJobByRecurrenceRule(quartzInfo);

        JobDetail jobDetail = scheduleJob.getJobDetail();
        Set<Trigger> triggers = scheduleJob.getTriggers();
        triggersAndJobs.put(jobDetail,triggers);
        return triggersAndJobs;
    }

    private ScheduleJob scheduleJobByRecurrenceRule(DWScheduleQuartzInfo quartzInfo) throws Exception {

        JobDataMap jobDataMap = this.jobService.getJobDataMap(quartzInfo);

        // Both the trigger name and its group are the scheduleId.
        String groupName = quartzInfo.getScheduleId();
        String jobName = quartzInfo.getJobName();

        StringBuilder rruleSB = new StringBuilder("");
        ScheduleTimeDO detail = quartzInfo.getDetail();

        // rrule parameters
        Integer minutely = detail.getMinutely();
        Integer hourly = detail.getHourly();
        Integer daily = detail.getDaily();
        Integer weekly = detail.getWeekly();
        String byDay = detail.getByDay();
        Integer monthly = detail.getMonthly();
        String byMonthday = detail.getByMonthday();
        String byWeeklyday = detail.getByWeeklyday();

        Integer repeatCount = detail.getRepeatCount();
        Date startTime = detail.getStartTime();
        Date endTime = detail.getEndTime();

        // The first matching field in the order minutely, hourly, daily, weekly, month-day and
        // weekday sets the frequency; a field counts when it is 0 or more. For example, minutely
        // -1 and hourly 2 give "FREQ=HOURLY;INTERVAL=2". Each field compared must be non-null
        // because it is unboxed, and both monthly branches also need monthly to be non-null.
        if(minutely >= 0){

            rruleSB.append("FREQ=MINUTELY;INTERVAL=");
            rruleSB.append(minutely);
        }else if(hourly >= 0){

            rruleSB.append("FREQ=HOURLY;INTERVAL=");
            rruleSB.append(hourly);
        }else if(daily >= 0){

            rruleSB.append("FREQ=DAILY;INTERVAL=");
            rruleSB.append(daily);
        }else if(weekly >= 0){

            rruleSB.append("FREQ=WEEKLY;INTERVAL=");
            rruleSB.append(weekly);
            rruleSB.append(";BYDAY=");
            rruleSB.append(byDay);
        }else if(byMonthday != null){

            rruleSB.append("FREQ=MONTHLY;INTERVAL=");
            rruleSB.append(monthly.toString());
            rruleSB.append(";BYMONTHDAY=");
            rruleSB.append(byMonthday);
        }else if(byWeeklyday != null){

            rruleSB.append("FREQ=MONTHLY;INTERVAL=");
            rruleSB.append(monthly.toString());
            rruleSB.append(";BYDAY=");
            rruleSB.append(byWeeklyday);
        }

        // Appends a count limit to the generated rule, for example ";COUNT=5". If no frequency
        // branch matched, the rule consists only of this suffix, or is empty.
        if(repeatCount!=null && repeatCount.intValue()>0){

            rruleSB.append(";COUNT=");
            rruleSB.append(repeatCount);
        }

        // A rule string supplied on the request replaces the generated one entirely, and the count
        // is then taken only from that string.
        String rrule = quartzInfo.getRrule()==null?rruleSB.toString():quartzInfo.getRrule();

        // 以分鐘為單位且週期間隔1分鐘以下，視為高頻繁
        if(minutely >= 0 && minutely <= 1){
            // Here is_hot is set only to true; the hot test still reads minutely even when a
            // supplied rule replaced the generated one.
            jobDataMap.put("is_hot", true);
        }

        // 建立JobDetail
        JobDetail jobDetail = TriggerService.createJobDetail(jobName, groupName, jobDataMap, DWJobInvoker.class);

        // Name and group are both scheduleId, as in the calendar-interval mode; the rule is
        // bounded by the detail's start and end times.
        Trigger trigger = TriggerService.createRecurrenceRuleTrigger(groupName, groupName, rrule, startTime, endTime, jobDataMap);

        Set<Trigger> triggers=  new HashSet<>();
        triggers.add(trigger);
        ScheduleJob scheduleJob = new ScheduleJob(jobDetail,triggers);
        return scheduleJob;
    }

    /**
     * 取得執行對象
     *
     * @return schedulerName
     */
    public String getSchedulerName() throws SchedulerException {

        // Returns the name SingleQuartz reports for its scheduler.
        String executor = this.quartz.getSchedulerName();
        return executor;
    }

    /**
     * 取得排程器
     *
     * @return dwStdScheduler
     */
    public DWStdScheduler getScheduler(){

        // Exposes the scheduler held by SingleQuartz, so calls made on it bypass the logging and
        // the builders in this class.
        DWStdScheduler scheduler = this.quartz.getScheduler();
        return scheduler;
    }
}
