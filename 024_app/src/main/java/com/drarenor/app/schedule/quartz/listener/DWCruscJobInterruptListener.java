/*
 * Quartz trigger-completion listener for CRUSC jobs. After the parent listener's handling, it
 * links a rerun to the execution that was re-run, and when the job data marks the run as an error
 * it builds a schedule description and sends a failure alarm. Both steps read the JobDataMap keys
 * execute_status, execute_id, schedule_id, schedule_param, message and start_time. They fetch
 * their collaborators from the Spring context on each call instead of by injection.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.drarenor.app.cloud.resources.component.DWAlarmNotifier;
import com.drarenor.app.cloud.resources.service.impl.om.OMScheduleServiceImpl;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * CRUSC排程執行完成時處理重跑關聯，執行失敗時發送通知郵件
 */
public class DWCruscJobInterruptListener extends DWJobInterruptListener {

    //log
    private static Log log = LogFactory.getLog(DWCruscJobInterruptListener.class);

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context,
                                Trigger.CompletedExecutionInstruction triggerInstructionCode) {

        log.info("DWCruscJobInterruptListener triggerComplete start...");

        //呼叫父類
        super.triggerComplete(trigger, context, triggerInstructionCode);

        // The parent listener has already run at this point; the status read here only drives the
        // alarm branch, while relateReRunJob reads the same map on its own.
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        String executeState = jobDataMap.getString("execute_status");
        //relate retry job
        this.relateReRunJob(jobDataMap);

        // The rerun link above is recorded for every completion, whatever the status. This match
        // ignores case, so "ERROR" also raises the alarm, and a null status skips it.
        if ("error".equalsIgnoreCase(executeState)){

            log.info(String.format("DWCruscJobInterruptListener scheduleId = [%s] executeId = [%s]  error! Prepare to send email.",jobDataMap.getString("schedule_id"),jobDataMap.getString("execute_id")));

            //排程id/執行id
            String scheduleId = jobDataMap.getString("schedule_id");
            String executeId = jobDataMap.getString("execute_id");
            // Both ids are needed to identify the failed execution; if either is missing, no alarm
            // is attempted.
            if (scheduleId != null && executeId != null) {

                //從容器取得排程服務
                OMScheduleServiceImpl omScheduleService = SpringContextUtils.getContext().getBean(OMScheduleServiceImpl.class);

                // Inside this block the thread's locale is first set to simplified Chinese, so the
                // type, area and status names fetched next are resolved under that locale.
                try{
                    //排程id 解析result
                    LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);
                    Map<String, String> typeIdAndScheduleIdPrefixMap = omScheduleService.getTypeIdAndScheduleIdPrefixMap();
                    List<Map<String, Object>> typeList = omScheduleService.getTypeList().getData();
                    Map<String, String> areaNameMap =  omScheduleService.getAreaNameMap();
                    Map<String, String> executeStatusNameMap = omScheduleService.getExecuteStatusNameMap();

                    OMScheduleServiceImpl.ScheduleIdInfo scheduleIdInfo = omScheduleService.parseFromScheduleId(scheduleId,typeIdAndScheduleIdPrefixMap,typeList,areaNameMap,executeStatusNameMap);
                    // Only a schedule id that parses to an indicator id produces an email; any
                    // other schedule ends here silently.
                    if (scheduleIdInfo.getIndicatorId() != null){
                        //存在指標
                        //排程增加執行id/執行資訊/開始時間
                        scheduleIdInfo.setExecuteId(executeId);
                        scheduleIdInfo.setMessage(jobDataMap.getString("message"));
                        // Quartz's getLong throws when start_time is missing or not numeric, and
                        // the catch below handles that instead of sending.
                        Long startTime = jobDataMap.getLong("start_time");
                        scheduleIdInfo.setStartTime(new Date(startTime));

                        //發送email
                        DWAlarmNotifier emailAlarm = SpringContextUtils.getContext().getBean(DWAlarmNotifier.class);
                        boolean sendFlag = emailAlarm.alarmIndicatorScheduleFailed(scheduleIdInfo);

                        log.info(String.format("scheduleId = [%s] Email sent = [%s]",jobDataMap.getString("schedule_id"),sendFlag));
                    }
                }catch(Exception e){
                    // Any failure in parsing or sending is only logged and is not passed back to
                    // Quartz.
                    log.error("DWCruscJobInterruptListener parse scheduleIdInfo Failed!",e);
                }
            }
        }

        log.info("DWCruscJobInterruptListener triggerComplete end...");

    }

    private void relateReRunJob(JobDataMap jobDataMap){
        // schedule_param is expected to be a Map; when it is absent there is no rerun to link.
        Map<String, Object> paramMap = (Map<String, Object>) jobDataMap.get("schedule_param");
        if (paramMap == null){
            return;
        }
        String reExecuteId = (String) paramMap.get("reExecuteId");
        if (StringUtils.isNotEmpty(reExecuteId)){
            String executeId = jobDataMap.getString("execute_id");
            String executeState = jobDataMap.getString("execute_status");
            DWDao dao = (DWDao) SpringContextUtils.getBean("dw-dao");
            // The row updated is the original execution (execute_id = reExecuteId), which records
            // this run as its rerun; for example, rerun E2 of E1 ending "success" sets E1's rerun
            // columns to E2 and success.
            String sql = "update dw_schedule_record set rerun_execute_id = ?,rerun_execute_status = ? where execute_id = ?";
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            // Tenant handling is switched off for this statement, so the row is matched by
            // execute_id alone.
            option.setTenantEnabled(false);
            int count = dao.update(option,sql, new Object[]{executeId,executeState,reExecuteId});
            // count is the number of rows updated, and it is 0 when no record has that execute id.
            log.info(String.format("Update Related Job execute_id = [%s] count = %s",reExecuteId,count));
        }
    }

}
