/*
 * Hourly collection job built on IndicatorParentJob: exeJob takes the hour before now, or before
 * the given reRunTime, formats it as yyyyMMddHH and posts it with the indicator and area to the
 * collector service.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.service.job.IStandardCollectorJob;
import com.drarenor.app.cloud.resources.service.om.IOMUsageDetailsCollectorService;
import com.drarenor.app.service.DWBaseServiceResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardCollectorJobImpl extends IndicatorParentJob implements IStandardCollectorJob{
	private Log log = LogFactory.getLog(StandardCollectorJobImpl.class);

	@Autowired
	private IOMUsageDetailsCollectorService collectorService;
	
	@Override
	protected String getJobType() {
		// Lowercase already, so the base reads "collectRowCount" and "collectTime(ms)".
		return "collect";
	}
	
	@Override
	protected DWBaseServiceResult<Boolean, Map<String, Object>> exeJob(Map<String, Object> paramMap)throws Exception{
		String indicatorId = (String)paramMap.get("indicatorId");
    	String area = (String)paramMap.get("area");
    	//采集前一小时数据
    	Calendar previousHourCalendar = Calendar.getInstance();
    	if(paramMap.containsKey("reRunTime")){
    		// reRunTime must be a Date, otherwise the cast fails.
    		previousHourCalendar.setTime((Date)paramMap.get("reRunTime"));
    	}
		// Calendar rolls the date back too: a run at 00:15 targets hour 23 of the previous day.
		previousHourCalendar.add(Calendar.HOUR_OF_DAY, - 1);
		// A new formatter per call keeps instances unshared, as SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		String previousHourString = sdf.format(previousHourCalendar.getTime());
    	return this.collectorService.post(indicatorId, area, previousHourString);
	}
	
	
	
}
