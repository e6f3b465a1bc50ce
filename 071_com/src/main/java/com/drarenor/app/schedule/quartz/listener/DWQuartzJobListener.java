/*
 * Keeps the schedule's execution history in step with Quartz job lifecycle events. jobToBeExecuted
 * inserts a dw_schedule_record row with status running, or exclude when the date or time is
 * excluded. jobWasExecuted updates that row with the outcome and refreshes the dw_schedule row,
 * and jobExecutionVetoed writes a skipped record instead. Each event resolves the scheduler's data
 * source and sets up the profile from the job data before writing through DWScheduleContext. The
 * events share state only through the JobDataMap: execute_id comes from the interrupt listener's
 * triggerFired, while start_time and isExclude are set here and read by the later events.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.quartz.multi.DataSourceProvider;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DWScheduleServiceContextUtil;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.StdScheduler;

public class DWQuartzJobListener implements JobListener{

	private static final String CLASS_TAG = "[DWSchedule.DWQuartzJobListener]";
	private final Log log = LogFactory.getLog(this.getClass());
	
	private static final String JOB_LISTENER_NAME = "DWQuartzJobListener";
	/**
	 * Filled from the config provider the first time processTenant runs, then shared by every
	 * instance.
	 */
	private static Boolean tenantEnabled = null;
	private static String tenantColumnName = null;
	/**
	 * Profile keys used by processTenant; when tenancy is off, the user id is set to the fixed
	 * value in _SCHEDULEID.
	 */
	private static String IAM_TENANTSID = "tenantSid";
	private static String IAM_USERID = "userId";
	private static String _SCHEDULEID = "schedule";

	private Gson gson = new Gson();
	
	@Override
	public String getName() {
		return JOB_LISTENER_NAME;
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {

		try {

			JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
			String scheduleId = jobDataMap.getString("schedule_id");
			String jobName = jobDataMap.getString("job_name");
			Object scheduleParam = jobDataMap.get("schedule_param");

			String scheduleType = jobDataMap.getString("schedule_type");
			String execUserId = jobDataMap.getString("dw_schedule_exec_userid");
			String scheduleName = jobDataMap.getString("schedule_name");
			String programCode = jobDataMap.getString("program_code");
			String excludeDate = jobDataMap.getString("exclude_date");
			String excludeTime = jobDataMap.getString("exclude_time");
			String isRetry = jobDataMap.getString("is_retry");
			// is_misfire is read from the trigger's data, not the job's, so it describes this
			// firing only.
			JobDataMap triggerJobDataMap = context.getTrigger().getJobDataMap();

			Scheduler scheduler = context.getScheduler();
			// If the cast or the lookup fails, the exception reaches the catch at the end and no
			// record is inserted.
			String dataSource = DataSourceProvider.get((StdScheduler) scheduler);
			DWScheduleServiceContextUtil.initProfile(jobDataMap, dataSource);
			String isMisfire="false";

			if(DistributedScheduleUtils.isWorker()){
				DistributedScheduleUtils.updateRedisRecord(context.getTrigger());
				log.debug(String.format(CLASS_TAG+"jobToBeExecuted updateRedisTriggerRecord===scheduleId:%s nextFireTime:%s prevFireTime:%s ,contextTriggerIsMisfired:%s ", scheduleId, context.getTrigger().getNextFireTime() , context.getTrigger().getPreviousFireTime() , context.getTrigger().getJobDataMap().get("is_misfire")));
			}
			// misfire重试处理
			if (triggerJobDataMap.containsKey("is_misfire")) {
				isMisfire = triggerJobDataMap.getString("is_misfire");
				if ("true".equals(isMisfire)) {
					log.info(CLASS_TAG + " scheduleId: " + scheduleId + " jobName: " + jobName + ", isMisfire: " + isMisfire);
					// A misfired firing with is_retry N is marked excluded and no record is
					// written; the flag also makes jobWasExecuted and jobExecutionVetoed return
					// early. Any other is_retry value lets the misfire run, and it is recorded
					// with is_misfire Y.
					if ("N".equalsIgnoreCase(isRetry)) {
						log.info(CLASS_TAG + " scheduleId: " + scheduleId + " jobName: " + jobName + ", isRetry is N, ignore retry");
						jobDataMap.put("isExclude", true);
						return;
					}
				}
			}
			// 如果为除外日期或除外时间则不执行程序,将状态更改为exclude
			String executeStatus = "running";
			// Both checks run and either one sets status exclude. The record is still inserted,
			// and isExclude stops jobWasExecuted from overwriting that status.
			if (excludeDate != null && isTodayExcludeDate(excludeDate)) {
				log.info(CLASS_TAG + " scheduleId: " + scheduleId + " jobName: " + jobName +" exclude!!!");
				jobDataMap.put("isExclude", true);
				executeStatus = "exclude";
			}
			if (excludeTime != null && isNowExcludeTime(excludeTime)) {
				log.info(CLASS_TAG + " scheduleId: " + scheduleId + " jobName: " + jobName +" exclude!!!");
				jobDataMap.put("isExclude", true);
				executeStatus = "exclude";
			}

			long now = new java.util.Date().getTime();
			// start_time is kept in the job data so that jobWasExecuted reports the same start as
			// this insert.
			jobDataMap.put("start_time", now);
			String executeId = jobDataMap.getString("execute_id");

			DWDataSet dataSet = new DWDataSet();
			DWDataRow recordRow = dataSet.newTable("dw_schedule_record").newRow();
			// $state C makes this row an insert; the U row that jobWasExecuted writes with the
			// same execute_id then updates it.
			recordRow.set("$state", "C");

			recordRow.set("schedule_id", scheduleId);
			recordRow.set("execute_id", executeId);
			recordRow.set("execute_status", executeStatus);
			recordRow.set("start_time", new Timestamp(now));
			// schedule_param is stored in its Gson JSON form, whatever type the job data holds.
			recordRow.set("schedule_param", gson.toJson(scheduleParam));
			recordRow.set("job_name", jobName);
			recordRow.set("schedule_type", scheduleType);
			recordRow.set("schedule_name", scheduleName);
			recordRow.set("program_code", programCode);
			recordRow.set("is_misfire","true".equals(isMisfire)?"Y":"N");
			DWScheduleContext scheduleContext = DWScheduleContext.getInstance(dataSource);
			// The executor is the scheduler's name, except for schedule_type 0, where it is the
			// job's dw_schedule_exec_userid.
			String executor = scheduleContext.getSchedulerName();
			if("0".equals(scheduleType)) executor = execUserId;
			recordRow.set("executor",executor);
			scheduleContext.updateRecordByDataSet(dataSet);

		} catch (Exception e) {
			DWScheduleExceptionUtils.log(log,CLASS_TAG, e);
		}
		
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {

		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		boolean isExclude = jobDataMap.getBoolean("isExclude");
		if (isExclude) {
			return;
		}
		
		String exeStatus = jobDataMap.getString("execute_status");
		// A job that sets no execute_status is treated as completed, or as error when it threw.
		if (exeStatus == null) {
			exeStatus = jobException == null ? "completed" : "error";
		}
		
		String executeId = jobDataMap.getString("execute_id");
		String scheduleId = jobDataMap.getString("schedule_id");
		Object message = jobDataMap.get("message");
		Object messageDetail = jobDataMap.get("message_detail");
		// When start_time is missing, for instance because jobToBeExecuted failed before setting
		// it, the start falls back to now, which gives a run of zero length.
		long startTime = jobDataMap.get("start_time") == null ? new java.util.Date().getTime() : jobDataMap.getLong("start_time");
		java.util.Date now = new java.util.Date();

		try {
			Scheduler scheduler = context.getScheduler();
			String dataSource = DataSourceProvider.get((StdScheduler) scheduler);
			DWScheduleServiceContextUtil.initProfile(jobDataMap, dataSource);

			DWDataSet dataSet = new DWDataSet();
			DWDataRow recordRow = dataSet.newTable("dw_schedule_record").newRow();
			recordRow.set("$state", "U");

			recordRow.set("execute_id", executeId);
			recordRow.set("execute_status", exeStatus);
			recordRow.set("start_time", new Timestamp(startTime));
			recordRow.set("end_time", new Timestamp(now.getTime()));
			recordRow.set("message", message);
			recordRow.set("message_detail", messageDetail);

			DWDataRow scheduleRow = dataSet.newTable("dw_schedule").newRow();
			// next_execute_time is null when the trigger will not fire again.
			Date nextTime = context.getNextFireTime();
			scheduleRow.set("schedule_id", scheduleId);
			scheduleRow.set("recent_status", exeStatus);
			scheduleRow.set("next_execute_time", nextTime);
			scheduleRow.set("$state", "U");
			if (exeStatus.equals("completed")) {
				// getJobRunTime is in milliseconds. last_success_time and last_period_time change
				// only on completed runs, so an error leaves the previous success in place.
				long periodTime = context.getJobRunTime();
				scheduleRow.set("last_success_time", new Timestamp(now.getTime()));
				scheduleRow.set("last_period_time", periodTime);
			}
			// On a worker whose job data has not_executor true, both statuses become skipped. This
			// happens after the completed branch, so a skipped run can still have updated
			// last_success_time.
			if(DistributedScheduleUtils.isWorker() && jobDataMap.getBoolean("not_executor")){
				recordRow.set("execute_status", "skipped");
				scheduleRow.set("recent_status", "skipped");
				log.info(CLASS_TAG + " scheduleId: " + scheduleId + "skip");
			}
			DWScheduleContext scheduleContext = DWScheduleContext.getInstance(dataSource);
			scheduleContext.updateScheduleAndRecordByDataSet(dataSet);

		} catch (Exception e) {
			DWScheduleExceptionUtils.log(log,CLASS_TAG, e);
		}
		
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {

		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		boolean isExclude = jobDataMap.getBoolean("isExclude");
		if (isExclude) {
			return;
		}

		String scheduleId = jobDataMap.getString("schedule_id");
		String jobName = jobDataMap.getString("job_name");
		Object scheduleParam = jobDataMap.get("schedule_param");

		// A vetoed firing does not pass through jobToBeExecuted, so start_time is whatever an
		// earlier firing left in the job data, or now when absent.
		long startTime = jobDataMap.get("start_time") == null ? new java.util.Date().getTime() : jobDataMap.getLong("start_time");
		try {
			Scheduler scheduler = context.getScheduler();
			String dataSource = DataSourceProvider.get((StdScheduler) scheduler);
			DWScheduleServiceContextUtil.initProfile(jobDataMap, dataSource);

			java.util.Date now = new java.util.Date();
			// toString throws when execute_id is absent, which ends in the catch below with
			// nothing written.
			String executeId = jobDataMap.get("execute_id").toString();

			DWDataSet dataSet = new DWDataSet();
			// Unlike the record rows in the other two events, this one sets no $state; the
			// schedule row is an update.
			DWDataRow recordRow = dataSet.newTable("dw_schedule_record").newRow();
			recordRow.set("execute_id", executeId);
			recordRow.set("schedule_id", scheduleId);
			recordRow.set("schedule_name", jobDataMap.getString("schedule_name"));
			recordRow.set("schedule_type", jobDataMap.getString("schedule_type"));
			recordRow.set("program_code", jobDataMap.getString("program_code"));
			recordRow.set("job_name", jobName);
			recordRow.set("execute_status", "skipped");
			recordRow.set("start_time", new Timestamp(startTime));
			recordRow.set("schedule_param", new Gson().toJson(scheduleParam));
			recordRow.set("end_time", new Timestamp(now.getTime()));

			DWDataRow scheduleRow = dataSet.newTable("dw_schedule").newRow();
			scheduleRow.set("recent_status", "skipped");
			scheduleRow.set("schedule_id", scheduleId);
			scheduleRow.set("$state", "U");
			DWScheduleContext scheduleContext = DWScheduleContext.getInstance(dataSource);
			scheduleContext.updateScheduleAndRecordByDataSet(dataSet);
		} catch (Exception e) {
			// Failures whose message contains Duplicate entry are dropped silently; every other
			// failure is logged, including ones with no message.
			if (e.getMessage() == null || !e.getMessage().contains("Duplicate entry")) {
				DWScheduleExceptionUtils.log(log,CLASS_TAG, e);
			}
		}
		
	}

	/**
	 * 设置租户信息
	 * @param recordRow
	 * @param jobDataMap
	 */
	@Deprecated
	private void processTenant(DWDataRow recordRow, JobDataMap jobDataMap) {

		// Builds a profile map for the request context. With tenancy on, it copies the tenant
		// column value into both the record and the profile, and adds tenantId and the exec user
		// id when present. With tenancy off, it sets only the user id.
		Map<String, Object> profile = new HashMap<>();
		ScheduleConfigProvider configProvider = (ScheduleConfigProvider) SpringContextUtils.getBean("scheduleConfigProvider");
		// The tenant flag and column name are read once and kept in statics, so later config
		// changes are not picked up.
		if(tenantEnabled == null)
			tenantEnabled = configProvider.isTenantEnabled();
		if(tenantColumnName == null)
			tenantColumnName = configProvider.getTenantColumnName();
		
		if(tenantEnabled) {
			recordRow.set(tenantColumnName, jobDataMap.get(tenantColumnName));
			if(jobDataMap.containsKey(tenantColumnName))
				profile.put(IAM_TENANTSID, jobDataMap.get(tenantColumnName));
			else
				log.error(String.format(CLASS_TAG+"[jobToBeExecuted] %s is missing in jobDataMap", tenantColumnName));
			
			if(jobDataMap.containsKey("tenantId"))
				profile.put("tenantId", jobDataMap.get("tenantId"));
			
			if(jobDataMap.containsKey("dw_schedule_exec_userid") 
					&& jobDataMap.get("dw_schedule_exec_userid") != null)
				profile.put(IAM_USERID, jobDataMap.get("dw_schedule_exec_userid"));
		}else
			profile.put(IAM_USERID, _SCHEDULEID);
		
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
		requestContextProvider.setProfile(profile);
	}


	/**
	 * 判断今日是否为排除日
	 * @param excludeDate
	 * @throws Exception
	 */
	private boolean isTodayExcludeDate(String excludeDate) throws Exception {
		// 获取当前时间
		DateFormat dateFormat = new SimpleDateFormat("MMdd");
		// Compares today's month and day, formatted as MMdd, with the whole excludeDate string.
		// Only an exact four-digit match excludes; a list of dates or any other format never
		// matches.
		String today = dateFormat.format(new java.util.Date());
		// 判断excludeDate是否为今天
		if (today.equals(excludeDate)) {
			log.info(CLASS_TAG + " today is " + excludeDate + " and excludeDate is " + excludeDate);
			return true;
		}

		return false;

	}


	private boolean isNowExcludeTime(String excludeTime) throws Exception {

		//获取当前时间
		java.util.Date current = new java.util.Date();
		//区分是否有日期
		String[] elements = excludeTime.split(",");
		// excludeTime is a comma-separated list of start-end ranges. An element containing a space
		// uses MMdd HHmmss at both ends; one without a space uses HHmmss.
		for (String element : elements) {
			DateFormat dateFormat = new SimpleDateFormat();
			if (element.contains(" ")) {
				dateFormat = new SimpleDateFormat("MMdd HHmmss");
			} else {
				dateFormat = new SimpleDateFormat("HHmmss");
			}
			//如果不包含日期给now赋上初始日期值
			Date now = dateFormat.parse(dateFormat.format(current));
			// An element without a dash throws at the index below, and the caller's catch then
			// skips the record insert.
			String[] stratEnd = element.split("-");
			String strat = stratEnd[0];
			String end = stratEnd[1];
			
			Date startDate = dateFormat.parse(strat);
			Date endDate = dateFormat.parse(end);
			//判断时间是否在排除时间内
			if (now.compareTo(startDate) >= 0 && now.compareTo(endDate) <= 0) {
				log.info(CLASS_TAG + " now is " + dateFormat.format(now) + " and excludeTime is " + dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate));
				return true;
			}
		}

		return false;

	}

}
