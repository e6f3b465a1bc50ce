/*
 * Turns a stored simple-job description into a repeating Quartz trigger that runs DWJobInvoker.
 * execute reads the jobInfo entry from the merged data map and places the start and end times
 * relative to today. A start that has already passed is moved to the next interval boundary, and
 * the trigger is registered with the schedule context for this scheduler's data source. Failures
 * are logged rather than rethrown.
 */
package com.drarenor.app.schedule.quartz.job;

import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.entity.DWScheduleSimpleJobInfo;
import com.drarenor.app.schedule.quartz.multi.DataSourceProvider;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DWScheduleTimeUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdScheduler;

/**
 * SimpleTriggerBuilderJob
 *
 */
public class SimpleTriggerBuilderJob implements Job, InterruptableJob {

	private static final String CLASS_TAG = "[DWSchedule.SimpleTriggerBuilderJob]";
	private static Log log = LogFactory.getLog(SimpleTriggerBuilderJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		// 取得JobDataMap(MAP)
		JobDataMap jobDataMap = context.getMergedJobDataMap();

		// An excluded job registers no trigger.
		boolean isExclude = jobDataMap.getBoolean("isExclude");
		// 已排除則不執行
		if (isExclude) {
			return;
		}

		DWScheduleSimpleJobInfo simpleJobInfo = (DWScheduleSimpleJobInfo) jobDataMap.get("jobInfo");
		// 排程開始時間
		String startTime = simpleJobInfo.getStartTime();
		// 排程結束時間
		String endTime = simpleJobInfo.getEndTime();
		// 排程執行間隔
		String internalTime = simpleJobInfo.getInternalTime();
		// 觸發器名稱
		String triggerName = simpleJobInfo.getTriggerName();
		// 排程名稱
		String jobName = simpleJobInfo.getJobName();
		// 排程群組名稱
		String jobGroup = simpleJobInfo.getGroupName();

		// 建立排程
		Class<? extends Job> jobClass = DWJobInvoker.class;

		try {
			// 解析參數
			Date date = DWScheduleTimeUtils.getToday();
			// Start and end are stored as millisecond offsets, parsed as longs and added to the
			// time from getToday. A non-numeric value throws and is caught below.
			Date startDate = new Date(date.getTime() + Long.parseLong(startTime));
			Date endDate = new Date(date.getTime() + Long.parseLong(endTime));
			Date now = new Date();

			// 目前在執行區間內，將開始時間推至下一個間隔
			if (startDate.getTime() < now.getTime() && endDate.getTime() > now.getTime()) {
				Long internalTimeLong = Long.parseLong(internalTime);
				Long diff = now.getTime() - startDate.getTime();
				startDate = new Date(startDate.getTime() + ((diff / internalTimeLong + 1) * internalTimeLong));
			}

			Scheduler scheduler = context.getScheduler();
			String dataSourceName = DataSourceProvider.get((StdScheduler)scheduler);

			DWScheduleContext.getInstance(dataSourceName).addSimpleTrigger(jobName, triggerName, jobGroup, startDate, endDate,
					internalTime, jobDataMap, jobClass);
			log.info("triggerName:" + triggerName + "排程啟動");
		} catch (Exception e){
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
			e.printStackTrace();
		}

	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}
}
