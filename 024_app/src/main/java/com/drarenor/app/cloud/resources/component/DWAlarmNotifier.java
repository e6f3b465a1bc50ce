/*
 * Builds template data maps for usage, tenant balance and schedule failure alarms, and sends each
 * as an email event through a fresh EMCMailManager wrapping the shared HTTP client. Each public
 * method picks one event id constant, fills a HashMap with tenant, indicator, cloud and area
 * fields plus its own extras, and returns the boolean result of sendEmail. Tenant names come from
 * ISVInfoProvider and indicators from UsageIndicatorManager. The @Autowired fields are filled only
 * when the Spring container creates or autowires the instance, so a notifier built with a plain
 * new lacks them.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.cloud.resources.component.emc.EMCMailManager;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.impl.om.OMScheduleServiceImpl;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountCheckParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.http.client.DWHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 提供一个通知消息的集合
 *
 */

public class DWAlarmNotifier {

	/**
	 * Event ids select which mail event sendEmail raises; each alarm method uses exactly one.
	 */
	private static final String EVENT_ID_CRUSC_USAGE_ALARM_ADMIN_EMAIL = "CRUSC_USAGE_ALARM_ADMIN_EMAIL";
	private static final String EVENT_ID_CRUSC_USAGE_ALARM_ISV_EMAIL = "CRUSC_USAGE_ALARM_ISV_EMAIL";
	private static final String EVENT_ID_CRUSC_SCHEDULE_FAILED_EMAIL = "CRUSC_SCHEDULE_FAILED_EMAIL";
	private static final String EVENT_ID_CRUSC_TENANT_BALANCE_ALARM_ADMIN_EMAIL = "CRUSC_TENANT_BALANCE_ALARM_ADMIN_EMAIL";

    private static Log log = LogFactory.getLog(DWAlarmNotifier.class);

	@Autowired
	private DWHttpClient httpClient;
	
	@Autowired
	private ISVInfoProvider isvInfoProvider;

	@Autowired
	private OMScheduleServiceImpl scheduleService;
	
	@Autowired
	private UsageIndicatorManager usageIndicatorManager;
	
	private String serviceTypeId ;
	private String orderTypeId ;
	/**
	 * The two ids are stored for alarmToISV, which adds them to its mail data; no other method
	 * reads them.
	 */
	public DWAlarmNotifier(String serviceTypeId,String orderTypeId) {
		this.serviceTypeId = serviceTypeId;
		this.orderTypeId = orderTypeId;
	}
	
	/**
	 * 发送通知
	 * @param indicator
	 * @param checkParams
	 * @param alarmInfo
	 * @return
	 */
	public boolean alarmToIndicatorAdministrator(UsageIndicator indicator,ISVUsageAmountCheckParams checkParams,IndicatorUsageAmountAlarmInfo alarmInfo) {
		
		// The alarm's isv value is both the tenant id and the key for the tenant name lookup.
		String tenantId = alarmInfo.getIsv();
		String tenantName = this.isvInfoProvider.getTenantInfo(tenantId).getName();
		String indicatorId = indicator.getId();
		String indicatorName = indicator.getName();
		String cloud = UsageCloud.capitalize(UsageDataUtils.getCurrentCloud());
		String area = checkParams.getArea();
		// stripTrailingZeros then toPlainString keeps the number short and free of exponent
		// notation: 85.50 becomes "85.5%", and 100.00, which strips to 1E+2, becomes "100%".
		String usagePercentage = String.format("%s%%", alarmInfo.getUsagePercentage().stripTrailingZeros().toPlainString());
		
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("tenantId",tenantId );
		dataMap.put("tenantName",tenantName );
		dataMap.put("indicatorId", indicatorId);
		dataMap.put("indicatorName",indicatorName );
		dataMap.put("cloud",cloud );
		dataMap.put("cloudName",I18nUtils.getCloudI18nName(cloud) );
		dataMap.put("area", area);
		dataMap.put("areaName",I18nUtils.getAreaI18nName(area));
		dataMap.put("usagePercentage",usagePercentage);
		//EMC: send email
			EMCMailManager manager = new EMCMailManager(this.httpClient);
			// Begin and end are built from the same year and month, so the mail covers a single
			// month; year 42 and month 7 format as "0042/07".
			String yearMonthBegin = String.format("%04d/%02d",Integer.valueOf(checkParams.getYear()),Integer.valueOf(checkParams.getMonth()));
			String yearMonthEnd = String.format("%04d/%02d",Integer.valueOf(checkParams.getYear()),Integer.valueOf(checkParams.getMonth()));
			dataMap.put("yearMonthBegin", yearMonthBegin);
			dataMap.put("yearMonthEnd", yearMonthEnd);
			// No recipient list is passed here, unlike in the schedule-failed alarm.
			return manager.sendEmail(EVENT_ID_CRUSC_USAGE_ALARM_ADMIN_EMAIL, dataMap);
	}
	
	/**
	 * Sends one balance alarm covering all entries of alarmMap; its values become the "list" entry
	 * in HashMap value order, and the keys are dropped.
	 */
	public boolean alarmToTenantAdministrator(Map<String, Map<String, Object>> alarmMap){
		EMCMailManager manager = new EMCMailManager(this.httpClient);
		Map<String, Object> dataMap = new HashMap<>();
		List<Map<String,Object>> values = new ArrayList<>(alarmMap.values());
		dataMap.put("list", values);
		// With exactly one entry the link points straight at that tenant, e.g. isv T1 and
		// tenantName N1 give /cost-center/isv-quota?isv=T1&isvName=N1, with the values inserted as
		// they are; zero or several entries get the plain page link.
		if(values.size()==1){
			dataMap.put("costCenterUrl", "/cost-center/isv-quota?isv="+values.get(0).get("isv")+"&isvName="+values.get(0).get("tenantName"));
		}
		else{
			dataMap.put("costCenterUrl", "/cost-center/isv-quota");
		}
		return manager.sendEmail(EVENT_ID_CRUSC_TENANT_BALANCE_ALARM_ADMIN_EMAIL, dataMap);
	}
	
	/**
	 * 通知使用者
	 * @param indicator
	 * @param checkParams
	 * @param alarmInfo
	 * @return
	 */
	public boolean alarmToISV(UsageIndicator indicator,ISVUsageAmountCheckParams checkParams,IndicatorUsageAmountAlarmInfo alarmInfo) {
		
		String tenantId = alarmInfo.getIsv();
		String tenantName = this.isvInfoProvider.getTenantInfo(tenantId).getName();
		String indicatorId = indicator.getId();
		String indicatorName = indicator.getName();
		String cloud = UsageCloud.capitalize(UsageDataUtils.getCurrentCloud());
		String area = checkParams.getArea();
		String usagePercentage = String.format("%s%%", alarmInfo.getUsagePercentage().stripTrailingZeros().toPlainString());
		
		Map<String, Object> dataMap = new HashMap<>();
		// currentTenant repeats the isv id alongside tenantId.
		dataMap.put("currentTenant",alarmInfo.getIsv());
		
		dataMap.put("tenantId",tenantId );
		dataMap.put("tenantName",tenantName );
		dataMap.put("indicatorId", indicatorId);
		dataMap.put("indicatorName",indicatorName );
		dataMap.put("cloud",cloud );
		dataMap.put("cloudName",I18nUtils.getCloudI18nName(cloud) );
		dataMap.put("area", area);
		dataMap.put("areaName",I18nUtils.getAreaI18nName(area));
		dataMap.put("usagePercentage",usagePercentage);
		//EMC: send email
			EMCMailManager manager = new EMCMailManager(this.httpClient);
			/**
			 * 在这需要增加orderTypeId和serviceTypeId，并且最后需要传过去
			 */
			dataMap.put("serviceTypeId", this.serviceTypeId);
			dataMap.put("orderTypeId", this.orderTypeId);
			return manager.sendEmail(EVENT_ID_CRUSC_USAGE_ALARM_ISV_EMAIL, dataMap);
	}
	
	/**
	 * 执行失败的消息
	 * 
	 * @param scheduleIdInfo
	 * @return
	 */
	public boolean alarmIndicatorScheduleFailed(OMScheduleServiceImpl.ScheduleIdInfo scheduleIdInfo) {
		
	    // These checks run before any mail is built: an unknown indicator id, or an indicator
	    // without recipients, logs an error and returns false without sending.
	    UsageIndicator indicator = this.usageIndicatorManager.get(scheduleIdInfo.getIndicatorId());
	    if(indicator==null){
	    	log.error(String.format("Indicator [%s] is Not Found!", scheduleIdInfo.getIndicatorId()));
	    	return false;
	    }
	    if(indicator.getAlarmEmailRecipientsToList().size()==0){
	    	log.error(String.format("Indicator [%s] has no any email recipients to, can not notify!", indicator.getId()));
	    	return false;
	    }
		EMCMailManager manager = new EMCMailManager(this.httpClient);
		Map<String, Object> dataMap = new HashMap<>();

		dataMap.put("indicatorId", scheduleIdInfo.getIndicatorId());
		dataMap.put("indicatorName",indicator.getName() );
		
		dataMap.put("cloud",UsageCloud.capitalize(UsageDataUtils.getCurrentCloud()));
		dataMap.put("cloudName",I18nUtils.getCloudI18nName(UsageDataUtils.getCurrentCloud()) );
		dataMap.put("area", scheduleIdInfo.getArea());
		dataMap.put("areaName",scheduleIdInfo.getAreaName());
		
		// executeId, typeName, startTime and message are copied from the failed run so the mail
		// identifies it; the indicator's recipient list is passed explicitly to sendEmail.
		dataMap.put("executeId",scheduleIdInfo.getExecuteId() );
		dataMap.put("typeName",scheduleIdInfo.getTypeName());
		dataMap.put("startTime",scheduleIdInfo.getStartTime());
		dataMap.put("message",scheduleIdInfo.getMessage());
		//EMC: send email
			return manager.sendEmail(EVENT_ID_CRUSC_SCHEDULE_FAILED_EMAIL, dataMap,indicator.getAlarmEmailRecipientsToList());
	}
}
