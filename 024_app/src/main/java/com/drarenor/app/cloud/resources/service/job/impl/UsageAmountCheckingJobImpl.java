/*
 * Scheduled job that triggers the ISV usage-amount check for one month and region, then reports
 * the outcome as a job result. The month is the current one unless the scheduler passes a
 * reRunTime. The "area" parameter selects the region. The actual check is delegated to the monitor
 * alarm service in a single call. Its returned data is summarised in the result message and
 * serialized in full into the message detail.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.service.job.IUsageAmountCheckingJob;
import com.drarenor.app.cloud.resources.service.om.IOMMonitorAlarmService;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountCheckParams;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWBaseServiceResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

/*
    Isv额度监控排程
 */
public class UsageAmountCheckingJobImpl implements IUsageAmountCheckingJob {
    private Log log = LogFactory.getLog(StandardCollectorJobImpl.class);

    @Autowired
    private IOMMonitorAlarmService monitorAlarmService;

    @Override
    public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {

        // Fixes the locale of the current thread to Simplified Chinese for any locale-dependent
        // text produced during the check.
        LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);

        String area = (String) paramMap.get("area");

        Calendar checkingMonthCalendar = Calendar.getInstance();

        //for re-enterant job
        if (paramMap.containsKey("reRunTime")) {
            checkingMonthCalendar.setTime((Date) paramMap.get("reRunTime"));
        }

        int year = checkingMonthCalendar.get(Calendar.YEAR);
        int month = checkingMonthCalendar.get(Calendar.MONTH) + 1;//java.util.Calendar.MONTH, field value is 0-based

        ISVUsageAmountCheckParams checkingParams = new ISVUsageAmountCheckParams();
        checkingParams.setArea(area);
        checkingParams.setYear(year);

        this.log("starting...", year, month, area);

        //assign checking month
        checkingParams.setMonth(month);

        // The status is set to "completed" even when this returns null; that case only changes the
        // message to "no result!".
        DWBaseServiceResult<Boolean, Map<String, Object>> checkingResult = this.monitorAlarmService.postUsageAmountCheck(checkingParams);

        String message;
        if (checkingResult != null && checkingResult.getData() != null) {
            // Only the "checkingTime(ms)" entry is put into the short message; the full result
            // goes into the detail JSON.
            Object duration = checkingResult.getData().get("checkingTime(ms)");
            message = String.format("Year=%s, Month=%s Area=%s Checking time(ms) map: %s", year, month, area, duration);
        } else {
            message = "no result!";
        }

        this.log("finish!", year, month, area);

        DWJobResult result = new DWJobResult();
        result.setExecuteStatus("completed");
        result.setMessage(message);
        result.setMessageDetail(DWGsonProvider.getGson().toJson(checkingResult));
        return result;
    }

    private void log(String info, int year, int month, String area){
        // The thread id is prefixed to each line so the start and finish entries of concurrent
        // runs can be matched.
        long id = Thread.currentThread().getId();

        log.info(String.format("%s-Usage Amount Checking job - %s - Year=%s Month=%s Area=%s", id, info, year, month, area));
    }
}
