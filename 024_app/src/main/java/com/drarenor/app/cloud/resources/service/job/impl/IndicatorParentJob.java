/*
 * Template for indicator jobs: executeJob checks that the indicator exists, runs the subclass's
 * exeJob, and passes the outcome to packResult, or an exception to packErrorResult; subclasses may
 * override either hook. getJobType names the job in log lines and message text, and its lowercased
 * form prefixes the keys read from the result data. By default errors are rethrown unchanged, and
 * a normal run becomes a completed result with row count and duration.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.tools.diagnostics.esp.service.DWESPDAPLogFileService;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class IndicatorParentJob implements DWJob{
	private Log log = LogFactory.getLog(IndicatorParentJob.class);
	public final static String BASE_KEY_COLLECT_ROW_COUNT = "RowCount";
	public final static String BASE_KEY_COLLECT_TIME = "Time(ms)";
	
	@Autowired
	private UsageIndicatorManager indicatorManager;
	
	@Override
	public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
		// area may be null; here it is only logged, and subclasses read it again from paramMap.
		String indicatorId = (String)paramMap.get("indicatorId");
    	String area = (String)paramMap.get("area");
    	this.log(indicatorId, area, "starting...");
    	// The lookup is only an existence check; exeJob gets paramMap, not the indicator.
    	UsageIndicator indicator = this.indicatorManager.get(indicatorId);
    	if(indicator == null){
    		throw new DWRuntimeException(String.format("StandardCollectorJobImpl indicator id=%s not found!", indicatorId));
    	}
    	String message = "";
    	// A rerun time starts the message, so the result shows which run time was replayed.
    	if(paramMap.containsKey("reRunTime")){
    		message = "reRunTime = " + DWESPDAPLogFileService.sdf2.format(paramMap.get("reRunTime")) + "\r\n";
    	}
    	DWJobResult result;
    	// A missing indicator is thrown before this block, so it never reaches packErrorResult.
    	try{
    		DWBaseServiceResult<Boolean, Map<String, Object>> collectorResult = this.exeJob(paramMap);
    		result = packResult(indicatorId, area, message, collectorResult);
    	}catch(Exception e){
    		result = packErrorResult(message, e);
    	}
    	return result;
	}
	
	protected DWJobResult packErrorResult(String message, Exception e)throws Exception{
		// Rethrowing lets the scheduler see the failure; an override can turn it into an error
		// result instead.
		throw e;
	}
	
	protected DWJobResult packResult(String indicatorId, String area, String message, DWBaseServiceResult<Boolean, Map<String, Object>> collectorResult){
		// Keys come from the job type, e.g. "Calculate" reads "calculateRowCount" and
		// "calculateTime(ms)"; a missing key prints as null.
		if(collectorResult!=null && collectorResult.getData()!=null){
			Object rowCount = collectorResult.getData().get(getLogInfoKey(BASE_KEY_COLLECT_ROW_COUNT));
			Object duration = collectorResult.getData().get(getLogInfoKey(BASE_KEY_COLLECT_TIME));
			message += String.format(" %s row count: %s, exec time(ms): %s", this.getJobType(), rowCount, duration);
		}
		else{
			// A null result or null data still yields a completed result, with " no result!" in
			// the message.
			message += " no result!";
		}
		this.log(indicatorId, area, "finish!");
    	DWJobResult result = new DWJobResult();
    	result.setExecuteStatus("completed");
    	result.setMessage(message);
    	return result;
	}

	private void log(String indicatorId, String area, String info){
		long id = Thread.currentThread().getId();
		this.log.info(String.format("%s job[thread id=%s, indicator=%s, area=%s] - %s", this.getJobType(), id, indicatorId, area, info));
	}
	
	protected abstract String getJobType();
	protected abstract DWBaseServiceResult<Boolean, Map<String, Object>> exeJob(Map<String, Object> paramMap)throws Exception;
	private String getLogInfoKey(String info){
		// Lowercasing the whole type means "Calculate" gives the prefix "calculate".
		return this.getJobType().toLowerCase() + info;
	}
}
