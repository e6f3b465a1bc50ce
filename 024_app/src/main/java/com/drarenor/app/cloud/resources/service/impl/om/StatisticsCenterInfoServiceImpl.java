/*
 * Builds diagnostic status maps for the statistics center from the suspended-indicator list and
 * the ISV info provider, and wraps each map in a service result through DWServiceResultBuilder.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.pojo.SuspendedIndicator;
import com.drarenor.app.cloud.resources.service.om.IStatisticsCenterInfoService;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class StatisticsCenterInfoServiceImpl implements IStatisticsCenterInfoService {

	@Autowired
	private ISVInfoProvider isvInfoProvider;
	
	@Override
	public DWServiceResult getStatus() {
		// A LinkedHashMap keeps the keys in insertion order, so the result lists them in the order
		// they are put.
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("Suspended indicator area info", SuspendedIndicator.getSuspendIndicatorList());
		status.put("APP-ID_Can_Not_Find_Info_List", this.isvInfoProvider.getAppIdCanNotFindInfoList());
		status.put("Tenant-ID_Can_Not_Find_Name_List", this.isvInfoProvider.getTenantIdCanNotFindNameList());
		return DWServiceResultBuilder.build(status);
	}

	@Override
	public DWServiceResult getAppInfo(String appId) throws Exception {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("appId", appId);
		// The requested appId is echoed beside the lookup result so the caller can match them.
		status.put("info", isvInfoProvider.getAppInfo(appId));
		return DWServiceResultBuilder.build(status);
	}

	@Override
	public DWServiceResult geTenantInfo(String tenantId) {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("tenantId", tenantId);
		// Same shape as getAppInfo: the tenantId is echoed beside the provider's lookup result.
		status.put("info", isvInfoProvider.getTenantInfo(tenantId));
		return DWServiceResultBuilder.build(status);
	}

}
