/*
 * Daily calculation job built on IndicatorParentJob: exeJob takes the day before now, or before
 * the given reRunTime, wraps it in a period with the indicator and area, and posts that to the
 * calculator service. The base class does the indicator check, logging and result packing.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.job.IStandardCalculatorJob;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsCalculateParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.service.DWBaseServiceResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardCalculatorJobImpl extends IndicatorParentJob implements IStandardCalculatorJob {
	private Log log = LogFactory.getLog(StandardCalculatorJobImpl.class);

	@Autowired
	private UsageIndicatorManager indicatorManager;
	@Autowired
	private IUsageCalculatorService calculatorService;
	@Override
	protected String getJobType() {
		// Besides naming the job, this makes the base read "calculateRowCount" and
		// "calculateTime(ms)" from the result data.
		return "Calculate";
	}
	
	@Override
	protected DWBaseServiceResult<Boolean, Map<String, Object>> exeJob(Map<String, Object> paramMap)throws Exception {
		String indicatorId = (String)paramMap.get("indicatorId");
    	String area = (String)paramMap.get("area");
    	Calendar endTimeCalendar = Calendar.getInstance();
    	//前一天
    	if(paramMap.containsKey("reRunTime")){
    		// reRunTime must be a Date, otherwise the cast fails.
    		endTimeCalendar.setTime((Date)paramMap.get("reRunTime"));
    	}
		// Steps back one calendar day, so a run at any hour of day D targets day D-1; month and
		// year rollover are handled by Calendar.
		endTimeCalendar.add(Calendar.DATE, - 1);
		// The period is built from the shifted instant; how wide it is is decided by
		// DateTimePeriod.create.
		DateTimePeriod dateTimePeriod = DateTimePeriod.create(endTimeCalendar.getTime());
		
		UsageStatsCalculateParams calculateParams = new UsageStatsCalculateParams();
        calculateParams.setIndicatorId(indicatorId);
        calculateParams.setTimePeriod(dateTimePeriod);
        calculateParams.setArea(area);
		return this.calculatorService.post(calculateParams);
	}
}
