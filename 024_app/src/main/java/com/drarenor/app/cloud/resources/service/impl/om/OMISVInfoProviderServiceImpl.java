/*
 * Pushes refreshed app-to-ISV-tenant information to every usage cloud and rewrites the tenant id
 * stored in each indicator's statistics tables. putAppInfo walks the cloud list in order, and for
 * each cloud covert decides whether the request goes through the cross-cloud service or is handled
 * here by putAppInfoInSelfCloud. Locally, each app id is first refreshed through the info
 * provider. Then every registered indicator that has statistics tables in the current cloud gets
 * one UPDATE per supported area. Outcomes are collected into nested AppIdUpdateResult and
 * IndicatorUpdateResult objects, and a failure in one cloud or one table is recorded while the
 * loops carry on.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.APPInfo;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVInfoCrossCloudProviderService;
import com.drarenor.app.cloud.resources.service.om.IOMISVInfoProviderService;
import com.drarenor.app.cloud.resources.service.pojo.ISVInfoCrossCloudPutAppInfoParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service(value = "OMISVInfoProviderServiceImpl")
public class OMISVInfoProviderServiceImpl implements IOMISVInfoProviderService {

	private static Log log = LogFactory.getLog(OMISVInfoProviderServiceImpl.class);

	@Autowired
	private ISVInfoProvider infoProvider;
	@Autowired
	private UsageIndicatorManager manager;
	@Autowired
	private DWDao dao;
	/**
	 * Injected as a lazy proxy, so the cross-cloud service bean is resolved on the first call
	 * rather than when this service is built.
	 */
	@Lazy
	@Autowired
	private IOMISVInfoCrossCloudProviderService iomisvInfoCrossCloudProviderService;

	/**
	 * The returned data maps each cloud name, in cloud-list order, to that cloud's own result or
	 * to an error string. success turns false if any cloud throws, and the message lists the
	 * localized names of the failed clouds. For example, two failures give "[X,Y] update failed!",
	 * while no failures give "done!".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DWServiceResult putAppInfo(LinkedHashSet<String> appIdUpdateList) throws Exception {
		boolean success = true;
		List<String> errorCloudNameList = new ArrayList<>();

		List<String> cloudList = UsageCloud.getCloudList();

		Map<String, Object> result = new LinkedHashMap<>();
		for (String cloud : cloudList) {
			try {
				// A non-null params object sends this cloud's request cross-cloud; null means this
				// cloud runs the update itself.
				ISVInfoCrossCloudPutAppInfoParams crossCloudParams = covert(cloud, appIdUpdateList);
				Object cloudResult = null;
				if (crossCloudParams != null) {
					// 呼叫异云接口
					cloudResult = iomisvInfoCrossCloudProviderService.putAppInfo(crossCloudParams);
				} else {
					// 呼叫本云
					cloudResult = putAppInfoInSelfCloud(appIdUpdateList);
				}
				result.put(cloud, cloudResult);
			} catch (Exception e) {
				// The exception is recorded against this cloud only, so the remaining clouds are
				// still processed.
				success = false;
				String errorMessage = String.format("putAppInfo failed! %s-%s", e.getClass().getSimpleName(),
						e.getMessage());
				result.put(cloud, errorMessage);
				errorCloudNameList.add(I18nUtils.getCloudI18nName(cloud));
				log.error(String.format("cloud: %s putAppInfo failed!", cloud), e);
			}
		}

		String message = (errorCloudNameList.size() > 0)
				? String.format("[%s] update failed!", String.join(",", errorCloudNameList))
				: "done!";
		return DWServiceResultBuilder.build(success, message, result);
	}

	/**
	 * The caller must pass the drarenor user authority check before any app is touched. Apps are
	 * handled in the set's insertion order, and an exception from any app ends the call without
	 * results for the apps after it.
	 */
	@Override
	public DWServiceResult putAppInfoInSelfCloud(LinkedHashSet<String> appIdUpdateList) throws Exception {

		AuthorizationUtils.checkDrarenorUserAuthority();

		List<AppIdUpdateResult> result = new ArrayList<>();
		for (String appId : appIdUpdateList) {
			AppIdUpdateResult updateResult = updateAppInfo(appId);
			result.add(updateResult);
		}

		return DWServiceResultBuilder.build(result);
	}

	/**
	 * Refreshes one app's info and copies the old and new tenant id and name into the result. It
	 * then updates the statistics tables of every indicator the manager returns.
	 */
	private AppIdUpdateResult updateAppInfo(String appId) throws Exception {
		// get latest appInfo
		ISVInfoProvider.AppInfoUpdateStatus updateStatus = infoProvider.updateAppInfo(appId);

		AppIdUpdateResult updateResult = new AppIdUpdateResult(appId);
		updateResult.setOldISVInfo(updateStatus.getOldInfo());
		updateResult.setNewISVInfo(updateStatus.getNewInfo());

		// update stats tables
		List<UsageIndicator> indicators = manager.getAll();
		for (UsageIndicator indicator : indicators) {
			updateIndicatorStatsTableISVInfo(updateStatus, updateResult, indicator);
		}

		return updateResult;
	}

	/**
	 * Indicators with no supported area in the current cloud are skipped and add no entry to the
	 * result. Every other area gets a statement like "update T set tenantCol=? where appCol=?".
	 * Table and column names come from the indicator's stats table info and are formatted into the
	 * SQL text, while the new tenant id and the app id are bound as parameters.
	 */
	private void updateIndicatorStatsTableISVInfo(ISVInfoProvider.AppInfoUpdateStatus updateStatus,
			AppIdUpdateResult updateResult, UsageIndicator indicator) {
		Set<String> areas = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
		if (areas.size() == 0) { // 无统计表
			return;
		}
		IndicatorUpdateResult indicatorUpdateResult = updateResult.addNewIndicatorUpdateResult(indicator.getId());

		String updateDescription = null;
		final String updateISVTenantIdSQLFormat = "update %s set %s=? where %s=?";
		Object[] updateSQLParameters = { updateStatus.getNewInfo().getTenantId(), updateStatus.getAppId() };
		StatsTableInfo statsTableInfo = indicator.getDataSourceInfo().getStatsTableInfo();

		// get columnName of appId, tenantId
		String appIdColumnName = statsTableInfo.getColumnName(StatsColumnType.AppId);
		String tenantIdColumnName = statsTableInfo.getColumnName(StatsColumnType.TenantId);
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// Tenant handling in the dataset operation is switched off for these updates.
		option.setTenantEnabled(false);
		for (String area : areas) {
			// A suspended indicator/area pair is reported as "suspend!" and no SQL runs for it.
			if (UsageDataUtils.isSuspend(indicator.getId(), area)) {
				updateDescription = "suspend!";
			} else {
				// update stats table ISVInfo
				// get table name
				String statsTableName = statsTableInfo.getName(area);
				try {
					// do update SQL
					long startTime = System.currentTimeMillis(); // 获取开始时间

					String updateISVTenantIdSQL = String.format(updateISVTenantIdSQLFormat, statsTableName,
							tenantIdColumnName, appIdColumnName);
					int effectRows = dao.update(option, updateISVTenantIdSQL, updateSQLParameters);

					long endTime = System.currentTimeMillis(); // 获取结束时间
					long duration = endTime - startTime;

					// Records the affected row count and the elapsed milliseconds, e.g.
					// "effectRows=3, time(ms)=12".
					updateDescription = String.format("effectRows=%s, time(ms)=%s", effectRows, duration);
				} catch (Exception e) {
					// A failed table is logged and its error becomes the description; the loop
					// then moves on to the next area.
					updateDescription = String.format("update failed! message = %s-%s", e.getClass().getSimpleName(),
							e.getMessage());
					log.error(String.format("update indicator stats table isv info failed(id=%s, area=%s)!",
							indicator.getId(), area), e);
				}
			}
			// Each area's outcome is stored under its area name, in iteration order.
			indicatorUpdateResult.addUpdateStatsTableInfo(area, updateDescription);
		}
	}

	/**
	 * Per-app report holding the old and new ISV tenant plus one entry per indicator that had
	 * tables to update. Null old or new info leaves the matching fields null.
	 */
	private static class AppIdUpdateResult {
		private String appId;

		private String oldISVTenantId;
		private String oldISVTenantName;

		private String newISVTenantId;
		private String newISVTenantName;

		List<IndicatorUpdateResult> indicatorUpdateResultList = new ArrayList<>();

		public AppIdUpdateResult(String appId) {
			super();
			this.appId = appId;
		}

		public void setOldISVInfo(APPInfo oldAppInfo) {
			if (oldAppInfo != null) {
				this.oldISVTenantId = oldAppInfo.getTenantId();
				this.oldISVTenantName = oldAppInfo.getTenantName();
			}
		}

		public void setNewISVInfo(APPInfo newAppInfo) {
			if (newAppInfo != null) {
				this.newISVTenantId = newAppInfo.getTenantId();
				this.newISVTenantName = newAppInfo.getTenantName();
			}
		}

		public IndicatorUpdateResult addNewIndicatorUpdateResult(String indicatorId) {
			IndicatorUpdateResult updateResult = new IndicatorUpdateResult(indicatorId);
			indicatorUpdateResultList.add(updateResult);
			return updateResult;
		}
	}

	/**
	 * Per-indicator report that maps each area to its update description, kept in insertion order.
	 */
	private static class IndicatorUpdateResult {
		private String indicatorId;

		private Map<String, String> updateStatsTableInfoMap = new LinkedHashMap<>();

		IndicatorUpdateResult(String indicatorId) {
			this.indicatorId = indicatorId;
		}

		public void addUpdateStatsTableInfo(String area, String info) {
			updateStatsTableInfoMap.put(area, info);
		}
	}

	/**
	 * Builds cross-cloud parameters only when CrossCloudQueryUtils flags the cloud as a
	 * cross-cloud query. Otherwise it returns null, which putAppInfo reads as "run locally".
	 */
	private static ISVInfoCrossCloudPutAppInfoParams covert(String cloud, LinkedHashSet<String> appIdUpdateList) {
		if (CrossCloudQueryUtils.isCrossCloudQuery(cloud)) {
			// 处理成异云请求参数
			ISVInfoCrossCloudPutAppInfoParams crossCloudPutAppInfoParams = new ISVInfoCrossCloudPutAppInfoParams(cloud,
					appIdUpdateList);
			return crossCloudPutAppInfoParams;
		}
		return null;
	}

}
