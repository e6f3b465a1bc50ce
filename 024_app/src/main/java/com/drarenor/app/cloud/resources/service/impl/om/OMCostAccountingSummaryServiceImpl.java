/*
 * Builds monthly cost reports per tenant and per app, split by cloud and by area ("prod" and
 * "test"). Every report unions raw SQL over several cost tables through the DAO with tenant
 * filtering switched off, and binds positional parameters in the order the placeholders appear.
 * Shared helpers then reshape the rows. calculateAndFill adds per-cloud and grand totals and
 * zero-fills missing clouds and areas, and buildEmptyMonth pads the year to months 1–12. The
 * app-level reports are further enriched over HTTP with activity counts, per-user costs, tenant
 * counts and product types.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesConfigService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.TenantCountVo;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.drarenor.iam.DWIAMProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpPost;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean registered under an explicit name. Every public query returns maps keyed by
 * column or label, with BigDecimal money values, rather than typed DTOs.
 */
@Service("OMCostAccountingSummaryServiceImpl")
public class OMCostAccountingSummaryServiceImpl implements IOMCostAccountingSummaryService {

	/**
	 * Shared logger for HTTP lookup failures, which are logged and collected instead of being
	 * thrown.
	 */
	private static Log log = LogFactory.getLog(OMCostAccountingSummaryServiceImpl.class);

	/**
	 * Every query here is raw SQL sent through this DAO with an option that turns tenant filtering
	 * off, so tenant scoping is done only by the explicit tenantId and isv placeholders.
	 */
	@Autowired
	private DWDao dao;

	@Autowired
	private ISVInfoProvider isvInfoProvider;

 	@Autowired
	private Environment environment;
	
	@Autowired
	private DWIAMProperties iamProperties;
	
	@Autowired
	private DWHttpClient httpClient;

	/**
	 * Supplies each tenant's per-app cloud resource detail for a year-month. The active-user
	 * report uses it to add resource and cross-cloud costs to each app's total.
	 */
	@Autowired
	private IOMISVCloudResourcesConfigService iomisvCloudResourcesConfigService;

	/**
	 * Area keys in the active-user report are the area plus this suffix, so "prod" becomes
	 * "prodArea". getAreaFieldList builds the same names, and they must stay in step.
	 */
	private static final String FORMAT_AREA_FIELD = "%sArea";

	/**
	 * Merges the per-cloud totals map ("total", "groupCloud") with the 12-row monthly list under
	 * "groupMonth". The monthly list is computed from the year only, while the per-cloud totals
	 * use the year and month.
	 */
	@Override
	@Transactional(propagation= Propagation.REQUIRED, rollbackFor = Exception.class)
	public DWServiceResult getCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		// Produces "total" and "groupCloud" for the single year/month in params.
		Map<String, Object> cloudCostMap = this.getEachCloudTotalCost(params);
		// Produces one row per month of params' year, each carrying cloudResourcesCost, shareCost
		// and totalCost.
		List<Map<String, Object>> eachMonthShareCost = this.getEachMonthTotalCostSummary(params);

		Map<String, Object> result = new LinkedHashMap<>();
		result.putAll(cloudCostMap);
		result.put("groupMonth", eachMonthShareCost);

		return DWServiceResultBuilder.build(result);
	}

	/**
	 * 各云與合計的分攤費用與雲資源費用計總資訊
	 */
	@Override
	public Map<String, Object> getEachCloudTotalCost(CloudAreaRUConsumerCostQueryParams params) {
		// Resource cost rows carry a zero share cost, so the outer sum can add them to share rows
		// that carry a zero resource cost. The isv placeholder is bound to the tenant id.
		String cloudResourcesCostQuerySQL = "" +
				"SELECT cloud, area, cost as cloudResourcesCost, 0 as shareCost " +
				" FROM crusc_isv_cloud_resources_cost " +
				"WHERE YEAR=? AND MONTH=? and isv=? ";

		// Real share cost joins usage detail to its cloud detail row to get cloud and area. It is
		// limited to master records of the given year and month and to the tenant.
		String shareCostQuerySQL = "" +
				"SELECT usageCloud.cloud, usageCloud.area, 0 as cloudResourcesCost, sum(usageDetails.cost) shareCost " +
				"FROM crusc_cost_accounting_usage_details usageDetails " +
				"  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
				"      ON usageDetails.parentId = usageCloud.id " +
				"  LEFT JOIN crusc_cost_accounting_master usageMaster " +
				"      ON usageCloud.parentId = usageMaster.id " +
				"WHERE usageDetails.masterId IN ( " +
				"       SELECT id FROM crusc_cost_accounting_master m WHERE " +
				"          YEAR=? AND MONTH=? ) " +
				"      AND tenantId=? GROUP BY cloud, area";
		
		// Virtual usage share cost is stored with its own cloud, area, year and month, so it needs
		// no joins.
		String virtuallySql =  "SELECT cloud, area, 0 as cloudResourcesCost, sum(cost) shareCost FROM crusc_cost_accounting_virtually_usage_details  WHERE year=? AND month=? AND tenantId=? " +
                               "GROUP BY cloud, area ";

		// The outer filter is built on "where 1=1" so the cloud/area fragment can always start
		// with AND.
		String cloudStr = "where 1=1 ";
		// Three year/month/tenant triples, one for each union branch in the order the branches are
		// formatted into the query.
		Object[] objArr = new Object[]{
				params.getYear(), params.getMonth(), params.getTenantId(),
				params.getYear(), params.getMonth(), params.getTenantId(),
				params.getYear(), params.getMonth(), params.getTenantId()
		};

		// The list must be mutable because the cloud/area helper receives it and can add its
		// values after the nine base values, matching the outer WHERE that follows the union.
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, null);
		cloudStr += cloudAndAreaCondition;

		// Regroups the three branches by cloud and area. areaTotal is share plus resource cost for
		// that pair, e.g. resource 5.00 and share 10.00 give 15.00.
		String unionAllGroupBySQL = String.format( "select cloud, area, sum(cloudResourcesCost) as cloudResourcesCost, sum(shareCost) as shareCost, (sum(shareCost) + sum(cloudResourcesCost)) areaTotal from (%s union all %s union all %s)" +
				" unionAllTable " + cloudStr + " group by cloud, area",
				cloudResourcesCostQuerySQL, shareCostQuerySQL, virtuallySql);

		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		// Each result row holds cloud, area, cloudResourcesCost, shareCost and areaTotal, which is
		// the shape calculateAndFill expects.
		List<Map<String, Object>> queryResult = this.dao.select(option, unionAllGroupBySQL, allParams.toArray());

		return this.calculateAndFill(params, queryResult);
	}

	/**
	 * Turns cloud/area rows into {"total": {totalCost, cloudResourcesCost, shareCost},
	 * "groupCloud": {Cloud: {"cloudTotal", area: costs}}}. It then adds zero entries for any known
	 * cloud or area the query returned nothing for, unless params restrict the report to one cloud
	 * or area.
	 */
	private Map<String, Object> calculateAndFill(CloudAreaQueryParams params, List<Map<String, Object>> queryResult) {
		// Grand totals start at 0.00 and accumulate over every returned row, whichever cloud it
		// belongs to.
		BigDecimal totalShareCost = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		BigDecimal totalCloudResourcesCost = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

		// Keyed by the capitalized cloud name, so rows whose cloud differs only in case fall into
		// one group and match getCloudList's names.
		Map<String, Map<String, Object>> cloudGroupResourcesCostMap = new HashMap<>();
		for (Map<String, Object> row: queryResult) {
			// Each new cloud group starts with a cloudTotal of 0.00. LinkedHashMap keeps
			// cloudTotal first and the areas in first-seen order.
			Map<String, Object> areaInfo = cloudGroupResourcesCostMap.computeIfAbsent(UsageCloud.capitalize((String)row.get("cloud")),
					key -> {
						LinkedHashMap initMap = new LinkedHashMap<>();
						initMap.put("cloudTotal", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
						return initMap;
					});

			// The row map itself becomes the area entry, so removing cloud and area below also
			// strips them from the stored entry, leaving only the three cost fields.
			areaInfo.put((String)row.get("area"), row);
			row.remove("cloud");
			row.remove("area");

			// cloudTotal sums areaTotal over the cloud's areas. For example, prod 15.00 and test
			// 4.00 give 19.00.
			BigDecimal cloudTotal = (BigDecimal)areaInfo.get("cloudTotal");
			areaInfo.put("cloudTotal", cloudTotal.add((BigDecimal)row.get("areaTotal")));

			// 計算合計
			totalShareCost = totalShareCost.add((BigDecimal)row.get("shareCost"));
			// The totals include every row, so grandTotal.totalCost equals the sum of all
			// cloudTotal values.
			totalCloudResourcesCost = totalCloudResourcesCost.add((BigDecimal)row.get("cloudResourcesCost"));
		}

		// Fixed clouds and areas that must appear in the output even when they have no rows.
		List<String> cloudList = getCloudList();
		List<String> areaList = Arrays.asList("prod", "test");

		// A single zero-cost map is reused for every missing area, so the same instance can appear
		// under several clouds and must not be changed in place.
		Map<String, Object> emptyMap = new LinkedHashMap<>();
		emptyMap.put("shareCost", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
		emptyMap.put("cloudResourcesCost", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
		emptyMap.put("areaTotal", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));

		// Fill-in pass. It adds a cloud group with a 0.00 total for each missing known cloud, then
		// a zero area entry for each missing area.
		for (String cloud: cloudList) {

			// A true result skips that cloud entirely, so no placeholder is created for it.
			if (params.isOnlyCurrentCloud(cloud)) {
				continue;
			}

			// Checks existing keys case-insensitively. The put and get below use the exact name
			// from getCloudList, which matches the keys built with the same capitalize call.
			if (!cloudGroupResourcesCostMap.entrySet().stream().anyMatch(entry ->
					cloud.equalsIgnoreCase(entry.getKey()))) {

				Map<String, Object> areaInfo = new LinkedHashMap<>();
				areaInfo.put("cloudTotal", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
				cloudGroupResourcesCostMap.put(cloud, areaInfo);
			}

			Map<String, Object> areaInfo = cloudGroupResourcesCostMap.get(cloud);
			for (String area: areaList) {
				// An area is filled only when it is absent and params do not exclude it. Areas
				// outside "prod" and "test" that came from the query are kept as they are.
				if (!areaInfo.entrySet().stream().anyMatch(entry -> area.equalsIgnoreCase(entry.getKey())) &&
					!params.isOnlyCurrentArea(area)) {
					areaInfo.put(area, emptyMap);
				}
			}
		}

		// totalCost is share plus resource cost over all rows. For example, 10.00 and 5.00 give
		// 15.00.
		Map<String, Object> totalCostMap = new LinkedHashMap<>();
		totalCostMap.put("totalCost", totalShareCost.add(totalCloudResourcesCost));
		totalCostMap.put("cloudResourcesCost", totalCloudResourcesCost);
		totalCostMap.put("shareCost", totalShareCost);

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("total", totalCostMap);
		result.put("groupCloud", cloudGroupResourcesCostMap);

		return result;
	}

	/**
	 * 查詢每月的分攤費用與雲資源費用的合計資訊
	 */
	private List<Map<String, Object>> getEachMonthTotalCostSummary(CloudAreaRUConsumerCostQueryParams params) {

		// Both lists come from buildEmptyMonth, so each is sorted by month. The loop pairs them by
		// index, which assumes both cover the same months in the same order.
		List<Map<String, Object>> cloudResourcesCostList = this.getEachMonthCloudResourcesCost(params);
		List<Map<String, Object>> shareCostList = this.getEachMonthShareCost(params);

		// The share map's keys are merged into the resource row. Both carry "month" with the same
		// value, so only shareCost is added, and totalCost is then derived from the two.
		for (int i=0; i < cloudResourcesCostList.size(); i++) {
			Map<String, Object> currentMonthMap = cloudResourcesCostList.get(i);
			currentMonthMap.putAll(shareCostList.get(i));
			currentMonthMap.put("totalCost",
					((BigDecimal)currentMonthMap.get("cloudResourcesCost")).add(
							((BigDecimal)currentMonthMap.get("shareCost"))));
		}

		return cloudResourcesCostList;
	}

	/**
	 * 查詢每月的分攤費用的費用資訊 用於月度總費用資訊計總
	 */
	private List<Map<String, Object>> getEachMonthShareCost(CloudAreaRUConsumerCostQueryParams params) {

		// The same cloud/area filter text is placed in both union branches, so each value has to
		// be bound twice, once per branch.
		String cloudStr = "";
		Object[] objArr = new Object[]{
				params.getYear(), params.getTenantId(),
				params.getYear(), params.getTenantId()
		};
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));

		// Cloud and area values for the first branch are inserted after its year and tenant at
		// positions 2 and 3, while copies for the second branch go at the end. With cloud "c" and
		// area "a" the list becomes [year, tenant, c, a, year, tenant, c, a].
		int index = 2;
		if (StringUtils.isNotEmpty(params.getCloud())) {
			cloudStr += " and cloud = ? ";
			allParams.add(index++, params.getCloud());
			allParams.add(params.getCloud());
		}

		// index is 3 here when a cloud was inserted, otherwise 2, so the area value always follows
		// the first branch's cloud value.
		if (StringUtils.isNotEmpty(params.getArea())) {
			cloudStr += " and area = ? ";
			allParams.add(index, params.getArea());
			allParams.add(params.getArea());
		}

		// Monthly real share cost for the tenant. The year filter is applied through the master
		// table, and the month comes from the joined master row.
		String groupByMonthSQL = "" +
				"SELECT usageMaster.month, sum(usageDetails.cost) shareCost " +
				"FROM crusc_cost_accounting_usage_details usageDetails " +
				"  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
				"      ON usageDetails.parentId = usageCloud.id " +
				"  LEFT JOIN crusc_cost_accounting_master usageMaster " +
				"      ON usageCloud.parentId = usageMaster.id " +
				"WHERE usageDetails.masterId IN ( " +
				"       SELECT id FROM crusc_cost_accounting_master m WHERE YEAR=?) " +
				"  AND tenantId=? " + cloudStr +
				" GROUP BY month" ;
		// Virtual share cost for the same year and tenant, grouped by the month stored on each
		// row.
		String  virtuallySql =  "SELECT month,sum(cost) shareCost FROM crusc_cost_accounting_virtually_usage_details WHERE year=? AND tenantId=? " + cloudStr +"GROUP BY month ";
		// Sums real and virtual share cost per month, so each month appears once before padding.
		String unionSql =  "SELECT T.month, SUM(T.shareCost) shareCost FROM "+
                            "( "+groupByMonthSQL+ " UNION ALL "+virtuallySql + ") AS T GROUP BY month";
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		List<Map<String, Object>> groupMonthSummaryResult = this.dao.select(option, unionSql, allParams.toArray());

		// Pads the result to 12 month rows, each with "shareCost".
		return this.buildEmptyMonth(params, groupMonthSummaryResult, "shareCost");
	}

	/**
	 * 查詢每月的雲資源費用資訊 用於月度總費用資訊計總
	 */
	private List<Map<String, Object>> getEachMonthCloudResourcesCost(CloudAreaRUConsumerCostQueryParams params) {

		// Monthly cloud resources cost is read from crusc_isv_cloud_resources_cost with isv bound to the
		// tenant id. The cloud/area values are appended after year and tenant, in the order the
		// WHERE clause uses them.
		Object[] objArr = new Object[]{
				params.getYear(), params.getTenantId()
		};
		// Placeholder order is YEAR then isv (bound to the tenant id), followed by any cloud/area
		// values the helper adds.
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, null);
		String querySQL = "" +
				"SELECT month, sum(cost) as cloudResourcesCost " +
				" FROM crusc_isv_cloud_resources_cost " +
				"WHERE YEAR=? and isv=? " + cloudAndAreaCondition + " group by month";
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		List<Map<String, Object>> queryResult = this.dao.select(option, querySQL, allParams.toArray());
		// Pads the result to 12 month rows, each with "cloudResourcesCost".
		return this.buildEmptyMonth(params, queryResult, "cloudResourcesCost");
	}

	/**
	 * Returns the rows sorted by month, with a zero-cost row under costKey added for every month
	 * 1–12 that is missing. For example, if only months 3 and 7 are present, ten zero rows are
	 * added and 12 rows come back. The month value is cast to Integer.
	 */
	private List<Map<String, Object>> buildEmptyMonth(CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> monthCostList,
													  String costKey) {

		List<Map<String, Object>> fillRowList = new ArrayList<>();

		// Rows with a null month, such as those from a grouping with no matching master row, are
		// dropped before padding.
		monthCostList = monthCostList.stream().filter(item -> item.get("month")  != null)
				.collect(Collectors.toList());
		Set<Integer> existMonth = monthCostList.stream()
				.map(item -> (Integer) item.get("month")).collect(Collectors.toSet());

		// Zero values are scaled to 2 decimals to match the query sums.
		for (int i = 1; i <= 12; i++) {
			if (!existMonth.contains(i)) {
				Map<String, Object> emptyValueRow = new HashMap<>();
				// 1, 2, 3, 4,.., 12, 補空資料
				emptyValueRow.put("month",  i);
				emptyValueRow.put(costKey, new BigDecimal("0").setScale(2, RoundingMode.HALF_UP));
				fillRowList.add(emptyValueRow);
			}
		}

		// The filtered list is a new list from the stream, so the padding and sorting below work
		// on that new list, not on the DAO's list.
		monthCostList.addAll(fillRowList);
		monthCostList.sort(Comparator.comparing(monthRow -> (Integer)monthRow.get("month")));
		return monthCostList;
	}

	/**
	 * Lists share cost per app for one year/month across real and virtual usage, optionally
	 * narrowed by cloud, area and tenant. Rows are then folded into one map per appId with a
	 * "Cloud/area" column for each pair.
	 */
	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		
		// Each branch is grouped by cloud, area, app and tenant, so an app used by several tenants
		// yields several rows.
		String appShareCostQuerySQL = "" +
				"SELECT tenantId, appId, usageCloud.cloud, usageCloud.area, sum(usageDetails.cost) shareCost " +
						"FROM crusc_cost_accounting_usage_details usageDetails " +
						"  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
						"      ON usageDetails.parentId = usageCloud.id " +
						"  LEFT JOIN crusc_cost_accounting_master usageMaster " +
						"      ON usageCloud.parentId = usageMaster.id " +
						"WHERE usageDetails.masterId IN ( " +
						"       SELECT id FROM crusc_cost_accounting_master m WHERE " +
						"          YEAR=? AND MONTH=?) " +
						"GROUP BY cloud, area, appId, tenantId";
		String virtuallySql =  "SELECT tenantId, appId, cloud, area, sum(cost) shareCost FROM crusc_cost_accounting_virtually_usage_details  WHERE year=? AND month=? " +
		                       "GROUP BY cloud, area, appId, tenantId";
		// The cloud/area and tenant filters are applied to the outer query over the union. The
		// union's two year/month pairs are bound first, then any cloud/area values, then the
		// tenant id only when one is given.
		String unionSql = " SELECT T.* FROM ( %s UNION ALL %s ) T WHERE 1=1 %s %s ";
		// Appended only when a tenant id is given. Its placeholder comes last, after the
		// cloud/area values.
		String whereSql = " AND T.tenantId =? ";

		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		Object[] baseParams = new Object[]{params.getYear(), params.getMonth(),
			                               params.getYear(), params.getMonth()
		};
		List<Object> allParams = new ArrayList<>(Arrays.asList(baseParams));
		// The "T" argument qualifies the generated cloud/area columns with the union alias used in
		// the outer query.
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, "T");
		
		String querySQL;
		// The tenant filter and its bound value are added together, keeping the placeholder count
		// equal to the value count.
		if(StringUtils.isEmpty(params.getTenantId())){
			querySQL = String.format(unionSql, appShareCostQuerySQL, virtuallySql, cloudAndAreaCondition, "");
		} else {
			querySQL = String.format(unionSql, appShareCostQuerySQL, virtuallySql, cloudAndAreaCondition, whereSql);
			allParams.add(params.getTenantId());
		}
        List<Map<String, Object>> queryResult = this.dao.select(option, querySQL, allParams.toArray());

		return this.genarateAppShareCostInfo(params, queryResult);
	}

	/**
	 * Same app list, but read from the resource usage-details table. It is then enriched with
	 * product type and per-cloud tenant counts, and filtered by product type when one is given.
	 */
	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppShareCostListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		DWBaseServiceResult<Boolean, List<Map<String, Object>>> list = this.getResourceAppShareCostList(params);
		// true adds the per-cloud tenant count columns. The active-user variant passes false.
		attachProductTypeAndTenantCount(list, params, true);

		return list;
	}

	/**
	 * Calls each named cloud's statistics endpoint for one month and returns, per cloud, the
	 * counts keyed by goods code. A cloud whose response has no data or an empty list is logged
	 * and left out of the map.
	 */
	private Map<String, Map<String, TenantCountVo.CountResult>> queryTenantCount(int year, int month, String[] clouds) throws Exception {
		Map<String, Map<String, TenantCountVo.CountResult>> queryResult = new HashMap<>();
		for (String cloud: clouds) {
			// Cross-cloud calls use a token obtained from the other cloud. The local cloud uses
			// the standard IAM headers.
			Map<String, String> headers;
			if (CrossCloudQueryUtils.isCrossCloudQuery(cloud)) {
				headers = CrossCloudQueryUtils.getOtherCloudToken(this.httpClient, cloud);
			} else {
				headers = DWRequestHeaderUtils.getIamApiRequiredHeaders();
			}

			// The target service name is "cac" plus the cloud name, e.g. "cacAliyun".
			URI uri = DWURIBuilder.create(String.format("cac%s", cloud), "/api/cac/v1/stat/by/product").build();
			// The month is zero-padded to two digits, so month 3 becomes "03". The same value is
			// sent as both start and end, making a one-month range.
			String date = String.format("%s-%s", year, month >= 10 ? month : "0" + month);

			HttpPost httpPost = new HttpPost(uri);
			Map<String, Object> body = new HashMap<>();
			body.put("monthStart", date);
			body.put("monthEnd", date);
			body.put("pageNum", 1);
			// The whole list is requested as one large page, and no further pages are fetched.
			body.put("pageSize", 9999);
			httpPost.setEntity(new DWJsonEntity(body));

			Map<String, String> finalHeaders = headers;
			// A non-success response comes back from the client as an exception and ends the whole
			// lookup. Only missing data inside a successful response is skipped.
			String responseBody = this.httpClient.execute(httpPost, String.class, () -> finalHeaders);
			// A response without "data" or with an empty list is treated as no counts for that
			// cloud rather than an error.
			TenantCountVo result = DWGsonProvider.getGson().fromJson(responseBody, TenantCountVo.class);
			TenantCountVo.TenantCountData data = result.getData();
			if (data == null) {
				log.warn(String.format("Query Cloud[%s] TenantCount failed!, data is missing, body=%s",
						cloud, responseBody));
				continue;
			}

			List<TenantCountVo.CountResult> listObject =  data.getList();
			if (listObject == null || listObject.size() == 0) {
				log.warn(String.format("Query Cloud[%s] TenantCount failed!, data.list is missing, body=%s",
						cloud, responseBody));
				continue;
			}

			// Collectors.toMap throws IllegalStateException when two entries share a goods code.
			Map<String, TenantCountVo.CountResult> tenantCountResult =
					listObject.stream().collect(
							Collectors.toMap(TenantCountVo.CountResult::getGoodsCode, item -> item));
			queryResult.put(cloud, tenantCountResult);
		}

		return queryResult;
	}

	/**
	 * Triggers the provider's app-to-product-type lookup and returns an empty success result.
	 */
	@Override
	public DWServiceResult resetApp2ProductType() throws Exception {
		isvInfoProvider.getAppIdByProductType();
		return DWServiceResultBuilder.build(null);
	}

	/**
	 * Folds share cost rows into one map per appId, in first-seen order. Each map holds appId,
	 * appName, tenantId, tenantName, a "Cloud/area" cost column and a running totalCost. When an
	 * app has rows for several tenants, tenantId and tenantName end up as the last row's values.
	 */
	private DWBaseServiceResult<Boolean, List<Map<String, Object>>> genarateAppShareCostInfo(
			CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> queryResult) throws Exception{

		// Column names combine the capitalized cloud and the area, e.g. cloud "huawei" and area
		// "prod" give "<Capitalized>/prod".
		String cloudAreaColumnNameFormat = "%s/%s";
		// LinkedHashMap keeps the apps in query order, which the returned list follows.
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();

		for (Map<String, Object> row: queryResult) {
			// Rows are grouped by appId alone, so costs for the same app from different tenants
			// add into one totalCost.
			Map<String, Object> appShareCostMap = result.computeIfAbsent((String)row.get("appId"), key -> {
				HashMap<String, Object> initMap = new LinkedHashMap<>();
				initMap.put("totalCost", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
				return initMap;
			});

			// 整理各云與區域的金額資訊
			String appId = (String)row.get("appId");
			String cloud = UsageCloud.capitalize((String)row.get("cloud"));
			String area = (String)row.get("area");
			// Names are resolved once per row, so an app with many rows triggers many provider
			// lookups.
			String tenantId = (String)row.get("tenantId");
			BigDecimal areaShareCost = (BigDecimal)row.get("shareCost");

			appShareCostMap.put("appId", appId);
			// An empty or null appId yields a null name without calling the provider.
			appShareCostMap.put("appName", StringUtils.isEmpty(appId) ? null : this.isvInfoProvider
					.getAppName(appId));

			appShareCostMap.put("tenantId", tenantId);
			appShareCostMap.put("tenantName", StringUtils.isEmpty(tenantId) ? null : this.isvInfoProvider
					.getTenantInfo(tenantId).getName());

			// If two rows map to the same column, the later value replaces the earlier one in that
			// column, while totalCost still adds both.
			appShareCostMap.put(String.format(cloudAreaColumnNameFormat, cloud, area), areaShareCost);
			// 累積合計
			appShareCostMap.put("totalCost", ((BigDecimal)appShareCostMap.get("totalCost")).add(areaShareCost));
		}

		// 把沒值的欄位補空值
		List<String> cloudList = getCloudList();
		// Every known cloud/area column that an app lacks is added as 0.00, unless params exclude
		// that cloud or area, so all apps share the same set of columns.
		List<String> areaList = Arrays.asList("prod", "test");
		for (String cloudId: cloudList) {
			if (params.isOnlyCurrentCloud(cloudId)) {
				continue;
			}

			for (String areaId: areaList) {
				if (params.isOnlyCurrentArea(areaId)) {
					continue;
				}
				String finalCloudAreaIdName = String.format(cloudAreaColumnNameFormat, cloudId, areaId);
				// The name check is case-insensitive, so an existing column that differs only in
				// case is not duplicated.
				result.values().stream().forEach(appInfo -> {
					if (!appInfo.keySet().stream().anyMatch(columnName -> finalCloudAreaIdName.equalsIgnoreCase(columnName))) {
						appInfo.put(finalCloudAreaIdName, new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
					}
				});
			}
		}

		// Always reports success. An empty query result gives an empty list.
		DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>();
		serviceResult.setSuccess(true);
		serviceResult.setData(new ArrayList<>(result.values()));

		return serviceResult;
	}

	/**
	 * For each cloud, posts the current calendar month's date range to that cloud's data center
	 * and returns its activity rows. A cloud with no configured URL, or whose call fails, maps to
	 * an empty list. Failures are added to the supplied message list rather than thrown.
	 */
	private Map<String, List<Map<String, Object>>> getEachCloudActiveInfo(Set<String> cloudList,
	                                                                      List<String> dataCenterConnectingErrorMessageList) throws Exception {
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		for (String cloud: cloudList) {
			// The property name is the lower-cased cloud plus "DataCenterUrl", e.g. "azure" gives
			// "azureDataCenterUrl".
			String dataCenterUrlKey = String.format("%sDataCenterUrl", cloud.toLowerCase());
			String dataCenterUrl = this.environment.getProperty(dataCenterUrlKey);

			// A missing URL is not reported as an error. The cloud simply gets no activity rows.
			if (dataCenterUrl == null || dataCenterUrl.isEmpty()) {
				result.put(cloud, Collections.emptyList());
				continue;
			}

			HttpPost post = new HttpPost(dataCenterUrl + "/search/mould/app/talent/user/proportion");

			Map<String, Object> body = new HashMap<>();
			Map<String, Object> params = new HashMap<>();
			// The range is taken from the current clock, not from the query's year and month, so
			// it is always the present month.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar currentMonthCalendar = Calendar.getInstance();

			// 起始日為當月初, 結束日為當月底
			currentMonthCalendar.set(Calendar.DATE, 1);
			String startDate = sdf.format(currentMonthCalendar.getTime());
			int maxDay = currentMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			// getActualMaximum gives the month's real length, so the end date is day 28, 29, 30 or
			// 31 as appropriate.
			currentMonthCalendar.set(Calendar.DATE, maxDay);
			String endDate = sdf.format(currentMonthCalendar.getTime());

			// Dates are sent wrapped in single quotes inside the JSON strings.
			params.put("start_time", "'" + startDate + "'");
			params.put("end_time", "'" + endDate + "'");
			body.put("params", params);
			post.setEntity(new DWJsonEntity(body));

			List<Map<String, Object>> activeDataList = null;
			try {
				// Authenticates with the application token from the IAM properties.
				post.setHeader("token", this.iamProperties.getAppToken());
				DataCenterActiveInfo activeInfoResult =  this.httpClient.execute(post, DataCenterActiveInfo.class);
				activeDataList = activeInfoResult.data;
			} catch (DWHttpFailedException e) {
				// An HTTP error keeps its status code and body in both the log and the message
				// returned to the caller.
				int statusCode = e.getStatusCode();
				String responseBody = e.getEntity(String.class);
				String errorMessage = String.format("invoke %s failed, status code=%s, body=%s",
						dataCenterUrl, statusCode, responseBody);
				errorMessage = String.format("Retrieve cloud = %s active info failed! error message = %s",
						cloud, errorMessage);
				log.error(errorMessage);
				dataCenterConnectingErrorMessageList.add(errorMessage);
			} catch (Exception e) {
				// Any other failure, such as connection or parse errors, is recorded with its
				// exception message only.
				String errorMessage = (String.format("Retrieve cloud = %s active info failed! error message = %s",
						cloud, e.getMessage()));
				log.error(errorMessage, e);
				dataCenterConnectingErrorMessageList.add(errorMessage);
			}

			// A null data field or a failed call both become an empty list, so later lookups for
			// this cloud find no match instead of failing.
			if (activeDataList == null) {
				activeDataList = Collections.emptyList();
			}

			result.put(cloud, activeDataList);
		}

		return result;
	}

	/**
	 * Adds resource cost, cross-cloud share cost, authorized and active tenant and user counts,
	 * and per-user cost to each app map in place. It returns the data center error messages joined
	 * by line separators, or null when every call succeeded.
	 */
	private String updateActiveInfo(Set<String> cloudList, Collection<Map<String, Object>> appInfoList,
	                              Map<String, List<Map<String, Object>>> cloudResourceShareByTenantId) throws Exception {
		String message = null;
		List<String> dataCenterConnectingErrorMessageList = new ArrayList<>();
		Map<String, List<Map<String, Object>>> cloudActiveInfoMap = this.getEachCloudActiveInfo(cloudList, dataCenterConnectingErrorMessageList);

		// Connection errors do not stop processing. They are only passed back as the result
		// message.
		if (dataCenterConnectingErrorMessageList.size() > 0) {
			message = String.join(System.lineSeparator(), dataCenterConnectingErrorMessageList);
		}

		// Resource cost is read from the app's "datas" entry under "<cloud>/prod", so only prod
		// resource cost is added here.
		String keyFormat = "%s/prod";
		for (Map<String, Object> appInfo: appInfoList) {
			String tenantId = (String)appInfo.get("tenantId");
			// Tenants with no detail data get an empty list, which leaves every resource figure at
			// zero.
			List<Map<String, Object>> cloudResourceShareList = cloudResourceShareByTenantId.getOrDefault(tenantId, new ArrayList<>());

			// The map is rebuilt for each app row. Collectors.toMap throws IllegalStateException
			// if a tenant's detail list has two entries with the same appId.
			Map<String, Map<String, Object>> cloudResourceShareMap =
					cloudResourceShareList.stream().collect(Collectors.toMap(item -> (String) item.get("appId"), item -> item));
			String appId = (String)appInfo.get("appId");
            String cloud = (String)appInfo.get("cloud");
            //應用雲資源費用
			Map<String, Object> appDetails = cloudResourceShareMap.getOrDefault(appId, new HashMap<>());
			// Missing detail or "datas" entries fall back to empty maps, so both costs default to
			// zero.
			Map<String, Object> cloudData = (Map<String, Object>) appDetails.getOrDefault("datas", new HashMap<>());
			BigDecimal cloudResourceCost = (BigDecimal) cloudData.getOrDefault(String.format(keyFormat, cloud), BigDecimal.ZERO);
			//ali To hw
            BigDecimal otherShareCost = (BigDecimal) cloudData.getOrDefault("aliToHw",BigDecimal.ZERO);
			// Stored before the counts so they can be added to the share cost in totalCost below.
			appInfo.put("cloudResourceCost", cloudResourceCost);
			appInfo.put("otherShareCost", otherShareCost);
			//授權及活躍數、用戶數
			Map<String, Object> mappingInfo = cloudActiveInfoMap.get(cloud).stream()
					.filter(activeInfo -> appId != null && appId.equalsIgnoreCase((String)activeInfo.get("app_code")))
					.findFirst().orElse(null);

			// Counts default to 0 at scale 0 and per-user costs to 0.00, and stay that way when
			// the app has no activity row.
			BigDecimal authTenantCount = new BigDecimal(0).setScale(0);
			BigDecimal authUserCount = new BigDecimal(0).setScale(0);
			BigDecimal activeTenantCount = new BigDecimal(0).setScale(0);
			BigDecimal activeUserCount = new BigDecimal(0).setScale(0);
			BigDecimal authUserShareCost = new BigDecimal(0).setScale(2);
			BigDecimal activeUserShareCost = new BigDecimal(0).setScale(2);

			// Each count that is present is parsed from its string form, so numeric or text values
			// in the response are both accepted.
			if (mappingInfo != null) {
				Object mappingAuthTenantCount = mappingInfo.get(DataCenterActiveInfo.FIELD_AUTH_TENANT_COUNT);
				Object mappingAuthUserCountValue = mappingInfo.get(DataCenterActiveInfo.FIELD_AUTH_USER_COUNT);
				Object mappingActiveTenantCountValue = mappingInfo.get(DataCenterActiveInfo.FIELD_ACTIVE_TENANT_COUNT);
				Object mappingActiveUserCountValue = mappingInfo.get(DataCenterActiveInfo.FIELD_ACTIVE_USER_COUNT);

				if (mappingAuthTenantCount != null) {
					authTenantCount = new BigDecimal(mappingAuthTenantCount.toString());
				}

				if (mappingAuthUserCountValue != null) {
					authUserCount = new BigDecimal(mappingAuthUserCountValue.toString());
				}

				if (mappingActiveTenantCountValue != null) {
					activeTenantCount = new BigDecimal(mappingActiveTenantCountValue.toString());
				}

				if (mappingActiveUserCountValue != null) {
					activeUserCount = new BigDecimal(mappingActiveUserCountValue.toString());
				}
			}
			appInfo.put("authTenantCount", authTenantCount);
			appInfo.put("authUserCount", authUserCount);
			appInfo.put("activeTenantCount", activeTenantCount);
			appInfo.put("activeUserCount", activeUserCount);

			// 根據云資源與分攤的資訊換算用戶數使用分攤費用
			BigDecimal totalCost = ((BigDecimal)appInfo.get("totalCost")).add(cloudResourceCost).add(otherShareCost);
			// Division happens only when both the total and the divisor are non-zero, so a zero
			// user count leaves the per-user cost at 0.00.
			if (totalCost.compareTo(BigDecimal.ZERO) != 0) {
				if (authUserCount.compareTo(BigDecimal.ZERO) != 0) {
					// Rounded half-up to 2 decimals. For example, 100.00 over 3 authorized users
					// gives 33.33.
					authUserShareCost = totalCost.divide(authUserCount, 2, BigDecimal.ROUND_HALF_UP);
				}

				if (activeUserCount.compareTo(BigDecimal.ZERO) != 0) {
					activeUserShareCost = totalCost.divide(activeUserCount, 2, BigDecimal.ROUND_HALF_UP);
				}
			}

			appInfo.put("authUserShareCost", authUserShareCost);
			appInfo.put("activeUserShareCost", activeUserShareCost);
		}

		return message;
	}

	/**
	 * Lists share cost per tenant, app and cloud for one year/month from real and virtual usage.
	 * Rows are ordered by app, cloud and area, then enriched with activity counts and per-user
	 * cost.
	 */
	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getMonthlyActiveUsersShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

		// Parameters bind as year/month for each branch, then cloud/area values for the outer
		// WHERE, then the tenant id only when one is given.
		String cloudStr = "where 1=1 ";
		Object[] objArr = new Object[]{params.getYear(), params.getMonth(),
				params.getYear(), params.getMonth()
		};
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, "T");
		cloudStr += cloudAndAreaCondition;
		String appShareCostQuerySQL = "" +
				"SELECT tenantId, appId, usageCloud.cloud, usageCloud.area, sum(usageDetails.cost) shareCost " +
				"FROM crusc_cost_accounting_usage_details usageDetails " +
				"  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
				"      ON usageDetails.parentId = usageCloud.id " +
				"  LEFT JOIN crusc_cost_accounting_master usageMaster " +
				"      ON usageCloud.parentId = usageMaster.id " +
				"WHERE usageDetails.masterId IN ( " +
				"       SELECT id FROM crusc_cost_accounting_master m WHERE " +
				"          YEAR=? AND MONTH=?) " +
				"GROUP BY cloud, area, appId, tenantId";
		String virtuallySql =  "SELECT tenantId, appId, cloud, area, sum(cost) shareCost FROM crusc_cost_accounting_virtually_usage_details  WHERE year=? AND month=? " +
                "GROUP BY cloud, area, appId, tenantId";
		// The last %s receives the optional tenant filter, which is placed after the cloud/area
		// condition so its placeholder is bound last.
		String unionSql = "select T.* from ( %s UNION ALL %s ) as T " + cloudStr + " %s order by appId, cloud, area";
		String quertSQL;
		if(StringUtils.isNotEmpty(params.getTenantId())) {
			 quertSQL = String.format(unionSql, appShareCostQuerySQL, virtuallySql, " and T.tenantId = ? ");
		     allParams.add(params.getTenantId());
		} else {
			 quertSQL = String.format(unionSql, appShareCostQuerySQL, virtuallySql, "");
		}

		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		// Rows carry tenantId, appId, cloud, area and shareCost.
		List<Map<String, Object>> queryResult = this.dao.select(option, quertSQL, allParams.toArray());

		return this.genarateMonthlyActiveUsersShareCostInfo(params, queryResult);
	}

	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getMonthlyActiveUsersShareCostListByProductType(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		// The resource-table version of the active-user list, enriched only with product type
		// because tenant counts are not requested.
		DWBaseServiceResult<Boolean, List<Map<String, Object>>> list = this.getResourceMonthlyActiveUsersShareCostList(params);
		attachProductTypeAndTenantCount(list, params, false);

		return list;
	}

	/**
	 * Builds one row per tenant, app and cloud with per-area cost fields such as "prodArea" and a
	 * totalCost. It then lets updateActiveInfo add activity data and fills missing area fields
	 * with 0.00. Data center errors go into the result message while success stays true.
	 */
	private DWBaseServiceResult<Boolean, List<Map<String, Object>>> genarateMonthlyActiveUsersShareCostInfo(
			CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> queryResult) throws Exception{

		// Rows are keyed by tenant, app and cloud, so the same app in two clouds or for two
		// tenants appears as separate rows.
		String resultRowKey = "%s-%s-%s";
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		Set<String> cloudList = new HashSet<>();
		// Cache of each tenant's resource detail list, so the config service is called once per
		// tenant.
		Map<String, List<Map<String, Object>>> cloudResourceShareByTenantId = new HashMap<>();

		// 整理各云與區域的金額資訊
		for (Map<String, Object> row: queryResult) {
			String appId = (String)row.get("appId");
			String cloud = (String)row.get("cloud");
			String tenantId = (String)row.get("tenantId");

			// 將租戶的雲資源分攤資料帶出, 後面補活躍數時需要費用與數據計算
			if (StringUtils.isNotEmpty(tenantId) && !cloudResourceShareByTenantId.containsKey(tenantId)) {
				// The year-month is built with the month zero-padded, e.g. month 5 gives
				// "<year>05".
				String yearMonth = String.format("%s%s", params.getYear(),
						params.getMonth() >= 10 ? params.getMonth() : "0" + params.getMonth());

				// The detail lookup runs before the cloud skip below, so tenants whose rows are
				// all skipped are still fetched.
				cloudResourceShareByTenantId.put(tenantId, (List<Map<String, Object>>)this.iomisvCloudResourcesConfigService
						.getDetailDatas(tenantId, yearMonth).getData());
			}

			// Rows for clouds that params exclude are dropped here and add no cloud to the
			// activity lookup.
			if (params.isOnlyCurrentCloud(cloud)) {
				continue;
			}

			// Only clouds that actually have rows are queried for activity data. The keys are the
			// raw cloud values, which is what updateActiveInfo looks up.
			cloudList.add(cloud);
			// A new row starts with the raw cloud, its localized name and a totalCost of 0.00.
			Map<String, Object> appShareCostMap = result.computeIfAbsent(
					String.format(resultRowKey, tenantId, appId, cloud), key -> {
						HashMap<String, Object> initMap = new LinkedHashMap<>();
						initMap.put("cloud", cloud);
						initMap.put("cloudName", I18nUtils.getCloudI18nName(cloud));
						initMap.put("totalCost", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
						return initMap;
					}
			);

			// 整理各云與區域的金額資訊
			appId = (String)row.get("appId");
			BigDecimal areaShareCost = (BigDecimal)row.get("shareCost");

			appShareCostMap.put("appId", appId);
			// Only a null appId skips the name lookup here.
			appShareCostMap.put("appName", appId == null ? null : this.isvInfoProvider.getAppName(appId));

			appShareCostMap.put("tenantId", tenantId);
			appShareCostMap.put("tenantName", StringUtils.isEmpty(tenantId) ? null : this.isvInfoProvider
					.getTenantInfo(tenantId).getName());

			// Repeated rows for the same area replace the field value, while totalCost keeps
			// adding each row's share.
			appShareCostMap.put(String.format(FORMAT_AREA_FIELD, row.get("area")), areaShareCost);
			// 累積合計
			appShareCostMap.put("totalCost", ((BigDecimal)appShareCostMap.get("totalCost")).add(areaShareCost));
		}

		// 從各云數據中心接口取得應用用戶與租戶數目
		String dataCenterConnectingErrorMessage = this.updateActiveInfo(cloudList, result.values(),
				cloudResourceShareByTenantId);

		// 將缺少的區域費用補成 0
		for (String area: getAreaFieldList()) {
			// Missing area fields are filled after updateActiveInfo, so the zero areas play no
			// part in the per-user cost.
			if (params.isOnlyCurrentArea(area)) {
				continue;
			}

			// The match is case-insensitive, so an area field already present under different
			// casing is not added again.
			result.values().stream().forEach(appInfo -> {
				if (!appInfo.keySet().stream().anyMatch(columnName -> area.equalsIgnoreCase(columnName))) {
					appInfo.put(area, new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
				}
			});
		}

		DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>();
		serviceResult.setSuccess(true);
		// The message is null when every data center call succeeded.
		serviceResult.setMessage(dataCenterConnectingErrorMessage);
		serviceResult.setData(new ArrayList<>(result.values()));

		return serviceResult;
	}

	/**
	 * Same output shape as getCloudAreaSummary, but share cost comes from the resource
	 * usage-details table instead of the real and virtual usage tables.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public DWServiceResult getResourceCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		// Option for the monthly share query below. getResourceEachCloudTotalCost builds its own.
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);

		Map<String, Object> cloudCostMap = this.getResourceEachCloudTotalCost(params);
		// Monthly share cost binds year and tenant, then any cloud/area values. Cloud resources
		// cost comes from getEachMonthCloudResourcesCost, and both lists are 12 month-sorted rows
		// paired by index.
		Object[] objArr = new Object[]{
				params.getYear(), params.getTenantId()
		};
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, null);

		// Monthly resource share cost for the tenant. The outer wrapper only regroups this single
		// branch by month.
		String resourceSqlByYear = "SELECT month,sum(cost) shareCost FROM crusc_isv_resources_cost_usage_details " +
				"WHERE year=? AND tenantId=? " +cloudAndAreaCondition+" GROUP BY month ";
		String unionSql =  "SELECT T.month, SUM(T.shareCost) shareCost FROM "+
				"( "+resourceSqlByYear+ ") AS T GROUP BY month";
		//判斷雲資源費用與分攤費用中的12個月是否存在,如果沒有則0填充
		List<Map<String, Object>> groupMonthSummaryResult = this.dao.select(option, unionSql, allParams.toArray());
		// Both lists are padded to months 1–12 and sorted, so pairing them by index lines up
		// matching months.
		List<Map<String, Object>> shareCostList = this.buildEmptyMonth(params, groupMonthSummaryResult, "shareCost");
		List<Map<String, Object>> cloudResourcesCostList = this.getEachMonthCloudResourcesCost(params);

		// Merges each month's share cost into the resource row and sets totalCost to the sum of
		// the two.
		for (int i=0; i < cloudResourcesCostList.size(); i++) {
			Map<String, Object> currentMonthMap = cloudResourcesCostList.get(i);
			currentMonthMap.putAll(shareCostList.get(i));
			currentMonthMap.put("totalCost",
					((BigDecimal)currentMonthMap.get("cloudResourcesCost")).add(
							((BigDecimal)currentMonthMap.get("shareCost"))));
		}

		Map<String, Object> result = new LinkedHashMap<>();
		result.putAll(cloudCostMap);
		result.put("groupMonth", cloudResourcesCostList);

		return DWServiceResultBuilder.build(result);
	}

	/**
	 * 各雲的雲資源與分攤費用信息
	 */
	@Override
	public Map<String, Object> getResourceEachCloudTotalCost(CloudAreaRUConsumerCostQueryParams params) {
		// Resource cost rows carry zero share, and the isv placeholder is bound to the tenant id.
		String cloudResourcesCostQuerySQL = "" +
				"SELECT cloud, area, cost as cloudResourcesCost, 0 as shareCost " +
				" FROM crusc_isv_cloud_resources_cost " +
				"WHERE YEAR=? AND MONTH=? and isv=?";
		// Share cost per cloud and area from the resource usage-details table for the tenant and
		// month.
		String resourceSqlByCloudAndArea = " SELECT cloud, area, 0 as cloudResourcesCost, sum(cost) shareCost FROM crusc_isv_resources_cost_usage_details " +
				"WHERE year=? AND month=? AND tenantId=? GROUP BY cloud, area ";

		String cloudStr = "where 1=1 ";
		// One year/month/tenant triple for each of the two union branches, in the order they are
		// formatted into the query.
		Object[] objArr = new Object[]{
				params.getYear(), params.getMonth(), params.getTenantId(),
				params.getYear(), params.getMonth(), params.getTenantId()
		};

		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		// Cloud/area values are appended after the six base values, matching the outer WHERE that
		// follows the union.
		String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, null);
		cloudStr += cloudAndAreaCondition;
		// areaTotal is share plus resource cost per cloud and area, which calculateAndFill adds
		// into cloudTotal.
		String unionAllGroupBySQL = String.format( "select cloud, area, sum(cloudResourcesCost) as cloudResourcesCost, sum(shareCost) as shareCost, "
				+ "(sum(shareCost) + sum(cloudResourcesCost)) areaTotal from (%s union all %s) unionAllTable " + cloudStr + " group by cloud, area",
				cloudResourcesCostQuerySQL, resourceSqlByCloudAndArea);
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		List<Map<String, Object>> queryResult = this.dao.select(option, unionAllGroupBySQL, allParams.toArray());

		//根據不同雲區域，填充其對應的雲資源與分攤費總計、不存在的雲和區域補 0
		return this.calculateAndFill(params, queryResult);
	}

	/**
	 * Builds the WHERE suffix for single-table queries. The tenant filter comes first, only when a
	 * tenant id is given, followed by the cloud/area fragment, and values are added to allParams
	 * in that same order.
	 */
	private String getConditionSql(CloudAreaRUConsumerCostQueryParams params, List<Object> allParams) {
		StringBuilder cloudAndAreaCondition = new StringBuilder();
		if(StringUtils.isNotEmpty(params.getTenantId())) {
			cloudAndAreaCondition.append(" AND tenantId=? ");
			allParams.add(params.getTenantId());
		}
		cloudAndAreaCondition.append(params.getCloudAndAreaCondition(allParams, null, null));
		return cloudAndAreaCondition.toString();
	}

	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
		// Year and month are bound first, then the tenant and cloud/area values from
		// getConditionSql.
		Object[] objArr = new Object[]{ params.getYear(), params.getMonth() };
		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		String cloudAndAreaCondition = this.getConditionSql(params ,allParams);

		// The condition text sits between the year/month filter and GROUP BY, so its values bind
		// after year and month.
		String resourceCostSql = "SELECT appId, tenantId, cloud, area, sum(cost) shareCost FROM crusc_isv_resources_cost_usage_details " +
				"WHERE year=? AND month=? "+cloudAndAreaCondition+ "GROUP BY cloud, area, appId, tenantId";
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		List<Map<String, Object>> queryResult = this.dao.select(option, resourceCostSql, allParams.toArray());
		return this.genarateAppShareCostInfo(params, queryResult);
	}

	/**
	 * Adds product type to each row, and when attachTenantCount is true also adds "Cloud/name"
	 * tenant count columns for two fixed clouds. It then keeps only rows whose productTypeCode
	 * matches params' product type, ignoring case, when one is set.
	 */
	private void attachProductTypeAndTenantCount(DWBaseServiceResult<Boolean, List<Map<String, Object>>> list,
												 CloudAreaRUConsumerCostQueryParams params, boolean attachTenantCount) throws Exception {

		// Product type is always attached. The tenant count step is chained after it so both run
		// in one pass over the rows.
		Consumer<Map<String, Object>> consumer = DataRowExtraInfoUtils::attachProductTypeInMap;

		if (attachTenantCount) {
			// Tenant counts are fetched only for these two clouds, whatever clouds the rows came
			// from.
			String[] clouds = new String[] { "Aliyun", "Azure" };
			List<String> countNames = Arrays.asList("tenantCount", "registerCount", "total", "authTotal");

			// Fetched once before the pass, so each cloud is called once rather than once per row.
			Map<String, Map<String, TenantCountVo.CountResult>> cloudTenantCountMap = this.queryTenantCount(
					params.getYear(), params.getMonth(), clouds);

			consumer = consumer.andThen(row -> {
				for (String cloud: clouds) {
					Map<String, TenantCountVo.CountResult> tenantCountMap = cloudTenantCountMap.get(cloud);
					// A cloud with no counts, or no entry for the row's appId, gets all four
					// columns set to 0, e.g. "Azure/total" = 0.
					if (tenantCountMap == null || tenantCountMap.get(row.get("appId")) == null) {
						for (String countName: countNames) {
							row.put(String.format("%s/%s", cloud, countName), 0);
						}
						continue;
					}

					// Only the four listed count names are copied, so the row has the same columns
					// whether or not counts were found.
					TenantCountVo.toMap(tenantCountMap.get(row.get("appId"))).forEach((k, v) -> {
						if (countNames.contains(k)) {
							row.put(String.format("%s/%s", cloud, k), v);
						}
					});
				}
			});
		}

		// Enrichment must run before the filter, because the filter reads the productTypeCode that
		// the enrichment adds.
		DataRowExtraInfoUtils.attach(list.getData(), consumer);
		// A blank product type keeps every row. Otherwise the data list is replaced by the
		// filtered copy.
		if (!StringUtils.isEmpty(params.getProductType())) {
			list.setData(list.getData().stream()
					.filter(item -> params.getProductType().equalsIgnoreCase((String) item.get("productTypeCode")))
					.collect(Collectors.toList()));
		}
	}

	@Override
	public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceMonthlyActiveUsersShareCostList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

		Object[] objArr = new Object[]{ params.getYear(), params.getMonth() };

		List<Object> allParams = new ArrayList<>(Arrays.asList(objArr));
		// Year and month come first, then the tenant value, then the cloud/area values, matching
		// the order of the placeholders.
		String cloudAndAreaCondition = this.getConditionSql(params, allParams);
		// Same grouped query as getResourceAppShareCostList, but the rows go to the per-tenant
		// active-user builder.
		String resourceCostSql = "SELECT appId, tenantId, cloud, area, sum(cost) shareCost FROM crusc_isv_resources_cost_usage_details " +
				"WHERE year=? AND month=? "+cloudAndAreaCondition+ "GROUP BY cloud, area, appId, tenantId";
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		List<Map<String, Object>> queryResult = this.dao.select(option, resourceCostSql, allParams.toArray());

		return this.genarateMonthlyActiveUsersShareCostInfo(params, queryResult);
	}

	/**
	 * Returns a new mutable list, "prodArea" then "testArea", built with the same suffix as the
	 * area cost fields.
	 */
	public static List<String> getAreaFieldList() {
		List<String> areaList = new ArrayList<>();
		areaList.add(String.format(FORMAT_AREA_FIELD, "prod"));
		areaList.add(String.format(FORMAT_AREA_FIELD, "test"));

		return areaList;
	}

	/**
	 * The known clouds, in a fixed order and passed through the same capitalize call used on query
	 * rows so the keys match. The list is fixed-size.
	 */
	public static List<String> getCloudList() {
		return Arrays.asList(UsageCloud.capitalize("huawei"), UsageCloud.capitalize("azure"),
				UsageCloud.capitalize("aliyun"));
	}

	/**
	 * Response shape of the data center activity call, filled in by the HTTP client.
	 */
	private class DataCenterActiveInfo {
		private String msg;
		/**
		 * Each entry describes one app, identified by "app_code", with its authorized and active
		 * tenant and user counts under the keys below.
		 */
		private List<Map<String, Object>> data;

		/**
		 * Field names read from each activity entry by updateActiveInfo.
		 */
		private static final String FIELD_APP_CODE = "app_code";
		private static final String FIELD_AUTH_TENANT_COUNT = "tenantcount";
		private static final String FIELD_AUTH_USER_COUNT = "usercount";
		private static final String FIELD_ACTIVE_TENANT_COUNT = "act_tenant_count";
		private static final String FIELD_ACTIVE_USER_COUNT = "act_user_count";
	}
}
