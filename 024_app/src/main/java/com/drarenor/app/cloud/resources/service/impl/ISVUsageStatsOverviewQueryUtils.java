/*
 * Builds the tenant filter shared by the ISV usage queries. Each overload appends one
 * TenantId-equals condition to the query params; they differ only in where the tenant id comes
 * from.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.dao.DWQueryStatsColumnType;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.dao.DWQueryValueOperator;

import java.util.Collections;

public class ISVUsageStatsOverviewQueryUtils {

	/**
	 * 设置 ISV 检索条件
	 * @param queryParams 检索条件
	 */
	public static void setISVQueryInfo(UsageStatsQueryParams queryParams) {

		DWQueryStatsColumnType queryTenantIdColumnType = new DWQueryStatsColumnType();
		queryTenantIdColumnType.setType(StatsColumnType.TenantId);
		queryTenantIdColumnType.setOperator(DWQueryValueOperator.Equals);
		// Unlike the overload below, the caller cannot choose the tenant: the id is read from
		// AuthorizationUtils at call time and wrapped in a fixed one-element list.
		queryTenantIdColumnType.setValues(Collections.singletonList(AuthorizationUtils.getCurrentTenantId()));

		queryParams.addColumnTypeCondition(queryTenantIdColumnType);
	}

	/**
	 * 设置 ISV 检索条件
	 * @param queryParams 检索条件
	 * @param tenantId 租户ID
	 */
	public static void setISVQueryInfo(UsageStatsQueryParams queryParams, String tenantId) {

		DWQueryStatsColumnType queryTenantIdColumnType = new DWQueryStatsColumnType();
		queryTenantIdColumnType.setType(StatsColumnType.TenantId);
		queryTenantIdColumnType.setOperator(DWQueryValueOperator.Equals);
		// Collections.singletonList accepts null, so a null tenantId gives a condition whose only
		// value is null instead of failing here.
		queryTenantIdColumnType.setValues(Collections.singletonList(tenantId));

		queryParams.addColumnTypeCondition(queryTenantIdColumnType);
	}
}
