/*
 * Hourly JDBC sync job built on IndicatorParentJob: exeJob posts the hour before now, or before
 * reRunTime, as yyyyMMddHH to the sync service. It overrides both packing hooks. A failure becomes
 * an error result with the exception message and the root cause stack trace instead of being
 * rethrown, and a normal result also carries the service's "syncMessageDetail" as its detail.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.job.IStandardDataSyncJob;
import com.drarenor.app.cloud.resources.service.om.IOMUsageDetailsJdbcSyncService;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWBaseServiceResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardDataSyncJobImpl extends IndicatorParentJob implements IStandardDataSyncJob {
	private Log log = LogFactory.getLog(StandardCollectorJobImpl.class);
	@Autowired
	private UsageIndicatorManager indicatorManager;
	@Autowired
	private IOMUsageDetailsJdbcSyncService jdbcSyncService;
	
	@Override
	protected String getJobType() {
		// Makes the base read "syncRowCount" and "syncTime(ms)" from the result data.
		return "Sync";
	}
	
	@Override
	protected DWBaseServiceResult<Boolean, Map<String, Object>> exeJob(Map<String, Object> paramMap)throws Exception{
		String indicatorId = (String)paramMap.get("indicatorId");
    	String area = (String)paramMap.get("area");
    	//同步上一小时数据
    	Calendar previousHourCalendar = Calendar.getInstance();
    	if(paramMap.containsKey("reRunTime")){
    		// reRunTime must be a Date, otherwise the cast fails.
    		previousHourCalendar.setTime((Date)paramMap.get("reRunTime"));
    	}
		// A run at 00:15 targets hour 23 of the previous day, since Calendar rolls the date back
		// too.
		previousHourCalendar.add(Calendar.HOUR_OF_DAY, - 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		String previousHourString = sdf.format(previousHourCalendar.getTime());
		
    	return this.jdbcSyncService.post(indicatorId, area, previousHourString);
	}

	@Override
	protected DWJobResult packErrorResult(String message, Exception e)throws Exception {
		// message may already hold the rerun prefix; the exception message follows on a new line,
		// as the text "null" when it has none.
		message += "\r\n" + e.getMessage();
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// Only the innermost cause's trace is kept, so the detail shows where the failure started
		// rather than the wrapping exceptions.
		Throwable cause = this.getCause(e);
		cause.printStackTrace(printWriter);
		String detail = stringWriter.toString();
		
		DWJobResult result = new DWJobResult();
    	result.setMessage(message);
    	result.setMessageDetail(detail);
    	// Returning instead of throwing means the scheduler receives a normal result marked error.
    	result.setExecuteStatus("error");
    	return result;
	}

	@Override
	protected DWJobResult packResult(String indicatorId, String area, String message, DWBaseServiceResult<Boolean, Map<String, Object>> collectorResult) {
		// The base builds the message and completed status; this override only adds the detail.
		DWJobResult result = super.packResult(indicatorId, area, message, collectorResult);
		String detail = "";
		if(collectorResult != null && collectorResult.getData() != null){
			// A missing key yields a null detail; with no data at all, the detail stays empty.
			detail = (String)((Map)collectorResult.getData()).get("syncMessageDetail");
		}
		result.setMessageDetail(detail);
		return result;
	}
	
	private Throwable getCause(Throwable e){
		Throwable cause = null;
		Throwable result = e;
		// Walks the cause chain: A caused by B caused by C returns C; the identity check stops at
		// an exception whose cause is itself.
		while (null != (cause = result.getCause()) && result != cause) {
			result = cause;
        }
		return result;
	}
}
