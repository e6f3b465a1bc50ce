/*
 * A service bound to one SingleQuartz that lists available jobs, fires a job at once by key, and
 * builds the JobDataMap handed to a scheduled job. Collaborators are looked up from the Spring
 * context by bean name when first needed. getJobDataMap copies schedule fields and adds the
 * executing user id from the request profile. Under multi-tenancy it requires the profile to carry
 * a tenant sid, stored under the configured column name.
 */
package com.drarenor.app.schedule.service;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleServiceProvider;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.quartz.SingleQuartz;

import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobKey;

public class DWJobService {
    private SingleQuartz quartz;
    /**
     * Null means not yet loaded; once set, each later call returns this same list without asking
     * the provider again.
     */
    private List<String> jobList = null;
    /**
     * Static, so the tenancy flag and column name are looked up once and then shared by every
     * instance.
     */
    private static Boolean tenantEnabled = null;
    private static String tenantColumnName = null;
    private static String IAM_TENANTSID = "tenantSid";
    private static String IAM_USERID = "userId";

    public DWJobService(SingleQuartz quartz){
        this.quartz = quartz ;
    }

    public Object getAvailableJobList() throws Exception {

        //如果 jobList 被赋值，则直接返回这个对象
        if(jobList != null){
            return jobList;
        }

        ScheduleServiceProvider scheduleServiceProvider = (ScheduleServiceProvider) SpringContextUtils.getBean("scheduleServiceProvider");
        
        jobList = scheduleServiceProvider.getAvailableJobList();
        return jobList;
    }

    /**
     * Fires the job immediately, outside its trigger schedule; the key is built from the job name
     * and group.
     */
    public void executeJob(String jobName, String gruop) {
        JobKey jobkey = new JobKey(jobName,gruop);
        quartz.triggerJob(jobkey);
    }

    /**
     * @描述 在定时执行器执行的时候，用于传递参数
     */
    public JobDataMap getJobDataMap(DWScheduleQuartzInfo dwScheduleQuartzInfo ){
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("schedule_id",dwScheduleQuartzInfo.getScheduleId());
        jobDataMap.put("job_name",dwScheduleQuartzInfo.getJobName());
        jobDataMap.put("max_runtime",dwScheduleQuartzInfo.getMaxRuntime());
        jobDataMap.put("schedule_param",dwScheduleQuartzInfo.getScheduleParam());
        jobDataMap.put("schedule_type",dwScheduleQuartzInfo.getScheduleType());
        jobDataMap.put("enable_status", dwScheduleQuartzInfo.getEnableStatus());
        jobDataMap.put("contact_list",dwScheduleQuartzInfo.getContactList());
        jobDataMap.put("module_name",dwScheduleQuartzInfo.getModuleName());
        jobDataMap.put("program_code",dwScheduleQuartzInfo.getProgramCode());
        jobDataMap.put("schedule_name",dwScheduleQuartzInfo.getScheduleName());
        jobDataMap.put("module_name",dwScheduleQuartzInfo.getModuleName());
        jobDataMap.put("is_allow_concurrent",dwScheduleQuartzInfo.getDetail().getIsAllowConcurrent());
        // 排除日期/时间
        ScheduleTimeDO scheduleTimeDO = dwScheduleQuartzInfo.getDetail();
        jobDataMap.put("exclude_date",scheduleTimeDO.getExcludeDate());
        jobDataMap.put("exclude_time",scheduleTimeDO.getExcludeTime());
        jobDataMap.put("is_retry",scheduleTimeDO.getIsRetry());

        ScheduleRequestContextProvider scheduleRequestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
        Map<String, Object> profile = scheduleRequestContextProvider.getProfile();

        // The config provider is consulted only on the first call; after that the cached static
        // value is used.
        if(tenantEnabled == null){
            ScheduleConfigProvider scheduleConfigProvider = (ScheduleConfigProvider) SpringContextUtils.getBean("scheduleConfigProvider");
            tenantEnabled = scheduleConfigProvider.isTenantEnabled();
        }

        // Throws DWDataException on a null or empty request profile when tenancy is enabled.
        if(tenantEnabled && (profile == null || profile.size() == 0)) {
            throw new DWDataException(String.format("[DWSchedule]DWJobService.getJobDataMap: profile is null or empty in multi-tenancy env."));
        }

        // The user id is recorded whenever present, even with tenancy off. With tenancy off the
        // profile may be null here, hence the null check.
        if(profile != null && profile.containsKey(IAM_USERID)){
            String userId = (String)profile.get(IAM_USERID);
            jobDataMap.put("dw_schedule_exec_userid", userId);
        }

        // If this is reached with tenancy on, the profile is non-null and non-empty, because the
        // check above would otherwise have thrown.
        if(tenantEnabled){
            this.processTenant(jobDataMap, profile);
        }

        return jobDataMap;
    }

    private void processTenant(JobDataMap jobDataMap, Map<String, Object> profile){
        if(profile.containsKey(IAM_TENANTSID)){
            // The stored value must be a Long; any other type throws ClassCastException.
            Long tenantSid = (Long)profile.get(IAM_TENANTSID);

            if(tenantColumnName == null){
                ScheduleConfigProvider scheduleConfigProvider = (ScheduleConfigProvider) SpringContextUtils.getBean("scheduleConfigProvider");
                tenantColumnName = scheduleConfigProvider.getTenantColumnName();
            }

            // The job data key is whatever column name the config provider returns, cached
            // statically after the first lookup.
            jobDataMap.put(tenantColumnName, tenantSid);

            if(profile.containsKey("tenantId")){
                // String.valueOf accepts any value type, so a numeric or text tenantId both end up
                // as a String.
                String tenantId = String.valueOf(profile.get("tenantId"));
                jobDataMap.put("tenantId", tenantId);
            }
        }else{
            // A non-empty profile without tenantSid fails the whole map build.
            throw new DWDataException(String.format("[DWSchedule]DWJobService.getJobDataMap: %s is missing in profile", IAM_TENANTSID));
        }
    }
}
