package com.drarenor.app.schedule.util;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;

/**
 * Builds the service context of a job's run on the scheduler's thread: the profile of the user
 * and tenant the schedule was added by, and the data source of the scheduler that runs it.
 */
public class DWScheduleServiceContextUtil {

	private static final String CLASS_TAG = "[DWSchedule.DWScheduleServiceContextUtil]";
	private static final Log log = LogFactory.getLog(DWScheduleServiceContextUtil.class);
	private static final String IAM_TENANTSID = "tenantSid";
	private static final String IAM_USERID = "userId";
	private static final String SCHEDULE_USERID = "schedule";

	private DWScheduleServiceContextUtil() {
	}

	/**
	 * Sets the profile (and the data source) of the current thread's request context from the
	 * job's data: with tenants, the tenant column's value as tenantSid, tenantId and the user the
	 * schedule was added by; without tenants, the user "schedule".
	 *
	 * @return the profile set
	 */
	public static Map<String, Object> initProfile(JobDataMap jobDataMap, String dataSource) {
		Map<String, Object> profile = new HashMap<>();
		// The bean is looked up on every call, so it must exist whenever a job runs, not only at
		// startup.
		ScheduleConfigProvider configProvider = (ScheduleConfigProvider) SpringContextUtils.getBean("scheduleConfigProvider");
		if (configProvider.isTenantEnabled()) {
			String tenantColumnName = configProvider.getTenantColumnName();
			// A missing tenant column is only logged. The run goes on with no tenantSid in its
			// profile.
			if (jobDataMap.containsKey(tenantColumnName)) {
				profile.put(IAM_TENANTSID, jobDataMap.get(tenantColumnName));
			} else {
				log.error(String.format(CLASS_TAG + "[initProfile] %s is missing in jobDataMap", tenantColumnName));
			}
			if (jobDataMap.containsKey("tenantId")) {
				profile.put("tenantId", jobDataMap.get("tenantId"));
			}
			// This checks the value, not the key, so a key present with a null value leaves userId
			// out.
			if (jobDataMap.get("dw_schedule_exec_userid") != null) {
				profile.put(IAM_USERID, jobDataMap.get("dw_schedule_exec_userid"));
			}
		} else {
			// Without tenants, every run acts as the fixed user "schedule".
			profile.put(IAM_USERID, SCHEDULE_USERID);
		}

		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
		// Both the profile and the data source are set on the request context provider, so the
		// calls the job makes afterward carry them.
		requestContextProvider.setProfile(profile);
		requestContextProvider.setDataSource(dataSource);
		return profile;
	}
}
