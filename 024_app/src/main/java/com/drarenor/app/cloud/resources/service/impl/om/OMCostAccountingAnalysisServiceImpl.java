/*
 * Builds cost reports from the cost-accounting and ISV resource-cost tables: indicator-, app- and
 * resource-first dimension lists for one year and month, a deprecated cloud and month summary, and
 * an income-versus-expense comparison over a yearMonth range. The dimension methods share one
 * recipe. They assemble SQL whose positional bind values must follow placeholder order, and run it
 * through the DAO with setTenantEnabled(false). They then total cost per dimension-cloud-area key
 * and pass every row through a chained Consumer that adds names, units and that group total. The
 * two ProductType variants reuse the resource-table lists, then tag rows with a product type and
 * filter them. Both income methods rely on getgetIncomeAndExpensesDetailsProcess, which pads each
 * resource to one row per month so later month lookups always find a row.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingAnalysisService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceResult;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("OMCostAccountingAnalysisServiceImpl")
public class OMCostAccountingAnalysisServiceImpl implements IOMCostAccountingAnalysisService {

    private static Log log = LogFactory.getLog(OMCostAccountingAnalysisServiceImpl.class);

    @Autowired
    private DWDao dao;

    @Autowired
    private IOMISVCloudResourcesCostService cloudResourcesCostService;

    /**
     * Combines two independent queries for one tenant: per-cloud totals for the requested year and
     * month, and per-month totals for the whole year. totalCost sums only the per-cloud values, so
     * it covers the chosen month; for example, aliyun 30 and azure 12.5 give 42.5. groupMonth
     * always holds twelve rows.
     */
    @Deprecated
    @Override
    public DWServiceResult getCloudAreaSummary(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

        Map<String, Object> groupCloudMap = getEachCloudCostSummary(params);

        BigDecimal totalCost = groupCloudMap.values().stream().map(m -> (BigDecimal) m).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalCost", totalCost);
        result.put("groupCloud", groupCloudMap);

        // This part ignores the month parameter and reports every month of params.getYear().
        List<Map<String, Object>> eachMonthCostList = getEachMonthCostSummary(params);
        result.put("groupMonth", eachMonthCostList);


        return DWServiceResultBuilder.build(result);
    }

    /**
     * Shared SELECT over measured usage, linking usage details to their cloud details and master
     * row and keeping rows whose master matches year=? and month=?. The first %s is the leading
     * grouping column and the second is the other id column. The string ends inside the WHERE
     * clause, so callers append GROUP BY after formatting.
     */
    private String mainSql = " SELECT tenantId, %s, LOWER(cloudDetails.cloud) as cloud, LOWER(cloudDetails.area) as area,  " +
            " sum(usageDetails.cost) as cost, usageDetails.unitCost, cloudDetails.chargeUnit, \n" +
            "   %s, sum(usageDetails.usageAmount) as usageAmount, cloudDetails.usageAmountUnit\n" +
            " FROM crusc_cost_accounting_usage_details usageDetails\n" +
            " LEFT JOIN crusc_cost_accounting_cloud_details cloudDetails\n" +
            "   ON usageDetails.parentId = cloudDetails.id\n" +
            " LEFT JOIN crusc_cost_accounting_master usageMaster\n" +
            "   ON cloudDetails.parentId = usageMaster.id \n" +
            "       WHERE usageDetails.masterId IN (\n" +
            "           SELECT id FROM crusc_cost_accounting_master m WHERE \n" +
            "           year=? AND month=?)";

    /**
     * Returns the same ten columns in the same positions as mainSql, so the two can be merged with
     * UNION ALL, which pairs columns by position. Here unitCost is the literal '-'.
     */
    private String virtuallySql = "SELECT tenantId, %s, LOWER(cloud) as cloud, LOWER(area) as area,cost, '-' AS unitCost, chargeUnit, %s " +
            ", usageAmount, usageAmountUnit FROM crusc_cost_accounting_virtually_usage_details WHERE year=? AND month=?";

    /**
     * Indicator-first cost list for one year and month, merging measured and virtual usage. The
     * authority check always runs here, unlike the app-first variant.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getIndicatorDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

        AuthorizationUtils.checkDrarenorUserAuthority();

        // "where 1=1 " lets every later fragment start with AND, whether or not earlier ones were
        // added.
        String cloudStr = "where 1=1 ";
        // Year and month appear twice because each half of the UNION ALL has its own year=? and
        // month=?. The mainSql pair comes first, matching placeholder order in the formatted SQL.
        Object[] objectArr = {params.getYear(), params.getMonth(),params.getYear(), params.getMonth()};
        List<Object> allParams = new ArrayList<Object>(Arrays.asList(objectArr));
        // allParams is passed in so the cloud/area fragment, aliased to the outer T2, can add its
        // bind values after the four period values. The tenantId value is added last because its
        // placeholder follows this fragment.
        String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, "T2");
        cloudStr += cloudAndAreaCondition;
        // Both halves group by the same five keys, and the outer query filters and orders the
        // merged rows. A condition on T2 therefore applies equally to measured and virtual usage.
        String indicatorSQL = "SELECT * FROM ( %s GROUP BY indicatorId, cloudDetails.cloud, cloudDetails.area, appId, tenantId UNION ALL %s GROUP BY indicatorId, cloud, area, appId, tenantId) AS T2 %s ORDER BY T2.indicatorId, T2.cloud, T2.area, T2.appId";
        if (StringUtils.isNotEmpty(params.getTenantId()))
        {
            cloudStr += " AND T2.tenantId=?";
            allParams.add(params.getTenantId());
        }
        // The indicator column fills the first %s of both inner queries and appId the second,
        // which keeps the UNION ALL columns aligned.
        indicatorSQL = String.format(indicatorSQL, String.format(mainSql, "cloudDetails.indicatorId", "appId"), String.format(virtuallySql, "indicatorId", "appId"), cloudStr);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // With tenant handling off, the only tenant restriction in this SQL is the optional
        // T2.tenantId condition.
        option.setTenantEnabled(false);
        List<Map<String, Object>>  result = dao.select(option, indicatorSQL, allParams.toArray());
        // Sums cost per indicatorId-cloud-area key across apps and tenants. For example, rows for
        // indicator 7 on aliyun/prod costing 10 and 5 give "7-aliyun-prod" → 15. Every cost value
        // must be a BigDecimal for the cast.
        Map<String, BigDecimal> totalCostGroupMap = result.stream().collect(
                Collectors.groupingBy(row ->
                        String.format("%s-%s-%s", row.get("indicatorId"), row.get("cloud"), row.get("area")),
                        Collectors.reducing(BigDecimal.ZERO, row -> (BigDecimal) row.get("cost"), BigDecimal::add)));

        // Steps run on each row in this order: indicator name, cloud/area names, names for both
        // unit columns, the sell usage amount, then app/tenant names and the group total. The
        // checked exception from attachAppNameAndTenantNameInfo is wrapped in RuntimeException
        // because Consumer.accept cannot throw checked exceptions.
        Consumer<Map<String, Object>> processor = ( (Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachIndicatorNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("usageAmountUnit"))
                .andThen(DataRowExtraInfoUtils.getSellUsageAmount(true, "chargeUnit", "usageAmountUnit"))
                .andThen( item -> {
                    try {
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                        // Uses the same key format as the grouping above, so every row of a group
                        // receives that group's summed cost.
                        item.put("groupTotalCost", totalCostGroupMap.get(String.format("%s-%s-%s", item.get("indicatorId"), item.get("cloud"), item.get("area"))));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }});
        DataRowExtraInfoUtils.attach(result, processor);
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>(result);
        serviceResult.setSuccess(true);

        return serviceResult;
    }

    /**
     * Runs attachProductTypeInMap over every row. Only when a productType is given does it replace
     * the data with rows whose productTypeCode matches it ignoring case. An empty or null
     * productType keeps all rows. Rows with no productTypeCode are dropped by the filter, because
     * equalsIgnoreCase(null) is false.
     */
    private void attachProductType(
            DWBaseServiceResult<Boolean, List<Map<String, Object>>> list,
            CloudAreaRUConsumerCostQueryParams params) {
        DataRowExtraInfoUtils.attach(list.getData(), DataRowExtraInfoUtils::attachProductTypeInMap);
        if (StringUtils.isNotEmpty(params.getProductType())) {
            list.setData(
                    list.getData()
                            .stream()
                            .filter(item -> params.getProductType().equalsIgnoreCase((String) item.get("productTypeCode")))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Based on getResourceIndicatorDimensionList, the resource-table query, not
     * getIndicatorDimensionList. It therefore inherits that method's unconditional authority check
     * and its grouping.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getIndicatorDimensionListByProductType(
            @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> list = getResourceIndicatorDimensionList(params);
        attachProductType(list, params);
        return list;
    }

    /**
     * Same flow as getIndicatorDimensionList with app as the leading dimension. The authority
     * check is skipped when params.isIgnoreAuth() is true.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionList(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

        if (!params.isIgnoreAuth()) {
            AuthorizationUtils.checkDrarenorUserAuthority();
        }

        String cloudStr = "where 1=1 ";
        // One year/month pair per UNION ALL half, main query first.
        Object[] objectArr = {params.getYear(), params.getMonth(),params.getYear(), params.getMonth()};
        List<Object> allParams = new ArrayList<Object>(Arrays.asList(objectArr));
        String cloudAndAreaCondition = params.getCloudAndAreaCondition(allParams, null, "T2");
        cloudStr += cloudAndAreaCondition;

        String appDimensionSql = "SELECT * FROM ( %s GROUP BY appId, tenantId, cloudDetails.cloud, cloudDetails.area, indicatorId UNION ALL %s GROUP BY appId, tenantId, cloud, area, indicatorId) AS T2 %s  ORDER BY T2.appId, T2.cloud, T2.area, T2.indicatorId";
        if (StringUtils.isNotEmpty(params.getTenantId()))
        {
            cloudStr += " AND T2.tenantId=?";
            allParams.add(params.getTenantId());
        }
        // appId now fills the first %s and indicatorId the second in both inner queries, so
        // positions still line up across UNION ALL.
        appDimensionSql = String.format(appDimensionSql, String.format(mainSql, "appId", "cloudDetails.indicatorId"),
                String.format(virtuallySql, "appId", "indicatorId"), cloudStr);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> result = dao.select(option, appDimensionSql, allParams.toArray());
        // Totals are keyed by appId-cloud-area here, for example "app1-huawei-prod", summing
        // across indicators and tenants.
        Map<String, BigDecimal> totalCostGroupMap = result.stream().collect(
                Collectors.groupingBy(row -> String.format("%s-%s-%s", row.get("appId"), row.get("cloud"), row.get("area")),
                        Collectors.reducing(BigDecimal.ZERO, row -> (BigDecimal) row.get("cost"), BigDecimal::add)));

        Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>)DataRowExtraInfoUtils::attachIndicatorNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("usageAmountUnit"))
                .andThen(DataRowExtraInfoUtils.getSellUsageAmount(true, "chargeUnit", "usageAmountUnit"))
                .andThen(item -> {
                    try {
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                        item.put("groupTotalCost", totalCostGroupMap.get(String.format("%s-%s-%s", item.get("appId"), item.get("cloud"), item.get("area"))));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }
                });
        DataRowExtraInfoUtils.attach(result, processor);

        DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>(result);
        serviceResult.setSuccess(true);

        return serviceResult;
    }

    /**
     * Like getIndicatorDimensionListByProductType, but built on getResourceAppDimensionList, so
     * isIgnoreAuth is honoured.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getAppDimensionListByProductType(
            @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> list = getResourceAppDimensionList(params);
        attachProductType(list, params);
        return list;
    }

    /**
     * Builds the trailing AND conditions for the resource-cost queries. It appends their bind
     * values to allParams in the same order as the text: tenantId first when present, then
     * whatever the cloud/area fragment adds. It must be called after year and month are in the
     * list, matching the WHERE year=? AND month=? prefix.
     */
    private String getConditionSql(CloudAreaRUConsumerCostQueryParams params, List<Object> allParams) {

        StringBuilder cloudAndAreaCondition = new StringBuilder();

        if(StringUtils.isNotEmpty(params.getTenantId())){
            cloudAndAreaCondition
                    .append(" AND tenantId=? ");
            allParams.add(params.getTenantId());
        }

        // The alias is null because these queries filter the table directly, without a T2 wrapper.
        cloudAndAreaCondition.append(params.getCloudAndAreaCondition(allParams, null, null));

        return cloudAndAreaCondition.toString();
    }

    /**
     * Per-resource cost list from the ISV resource cost table for one year and month. resourceId
     * and resourceName are also exposed as indicatorId and indicatorName, so rows carry the same
     * keys as the indicator report.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceIndicatorDimensionList(
            @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

        AuthorizationUtils.checkDrarenorUserAuthority();

        Object[] objectArr = {params.getYear(), params.getMonth()};
        List<Object> allParams = new ArrayList<Object>(Arrays.asList(objectArr));

        String cloudAndAreaCondition = getConditionSql(params, allParams);

        // cost and usageAmount are summed per resourceId, resourceType, cloud, area, appId and
        // tenantId. unitCost reports the unitCost column when tenantType is 1 and unitSell
        // otherwise.
        String resourceCostSql = "SELECT tenantId, resourceId, resourceId as indicatorId, resourceName,resourceName as indicatorName, " +
                " resourceType,LOWER(cloud) as cloud, LOWER(area) as area, sum(cost) as cost, " +
                " CASE tenantType WHEN 1 THEN unitCost ELSE unitSell END AS unitCost, chargeUnit, appId ,sum(usageAmount) as usageAmount, usageAmountUnit " +
                "FROM crusc_isv_resources_cost_usage_details " +
                " WHERE year=? AND month=?"+
                cloudAndAreaCondition  +
                " GROUP BY resourceId, resourceType, cloud, area, appId, tenantId " +
                " ORDER BY resourceId, cloud, area, appId";

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> result = dao.select(option, resourceCostSql, allParams.toArray());
        // Group totals here are keyed by resourceId-cloud-area, summing across apps and tenants.
        Map<String, BigDecimal> totalCostGroupMap = result.stream().collect(
                Collectors.groupingBy(row -> String.format("%s-%s-%s", row.get("resourceId"), row.get("cloud"), row.get("area")),
                    Collectors.reducing(BigDecimal.ZERO, row -> (BigDecimal) row.get("cost"), BigDecimal::add)));

        // attachResourceNameInMap takes the place of the indicator-name step. getSellUsageAmount
        // receives false, where the usage-table lists pass true.
        Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachResourceNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("usageAmountUnit"))
                .andThen(DataRowExtraInfoUtils.getSellUsageAmount(false, "chargeUnit", "usageAmountUnit"))
                .andThen(item -> {
                    try {
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                        item.put("groupTotalCost", totalCostGroupMap.get(String.format("%s-%s-%s", item.get("resourceId"), item.get("cloud"), item.get("area"))));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }
                });
        DataRowExtraInfoUtils.attach(result, processor);
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>(result);
        serviceResult.setSuccess(true);

        return serviceResult;
    }

    /**
     * App-first version of the resource list. The authority check is skipped when isIgnoreAuth()
     * is true, and totals are keyed by appId-cloud-area.
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getResourceAppDimensionList(
            @NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {

        if (!params.isIgnoreAuth()) {
            AuthorizationUtils.checkDrarenorUserAuthority();
        }

        Object[] objectArr = {params.getYear(), params.getMonth()};
        List<Object> allParams = new ArrayList<Object>(Arrays.asList(objectArr));

        String cloudAndAreaCondition = getConditionSql(params, allParams);
        // Same columns as getResourceIndicatorDimensionList, but grouped and ordered with appId
        // first.
        String resourceCostSql = "SELECT tenantId, appId,resourceType,LOWER(cloud) as cloud, LOWER(area) as area," +
                "sum(cost) as cost, CASE tenantType WHEN 1 THEN unitCost ELSE unitSell END AS unitCost, chargeUnit, resourceId, resourceName," +
                " resourceId as indicatorId, resourceName as indicatorName,  sum(usageAmount) as usageAmount, usageAmountUnit" +
                " FROM crusc_isv_resources_cost_usage_details" +
                " WHERE year=? AND month=? " +
                cloudAndAreaCondition  +
                " GROUP BY appId, tenantId, cloud, area, resourceId, resourceType " +
                " ORDER BY  appId, cloud, area, resourceId ";

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>>result = dao.select(option, resourceCostSql, allParams.toArray());
        Map<String, BigDecimal> totalCostGroupMap = result.stream().collect(
                Collectors.groupingBy(row -> String.format("%s-%s-%s", row.get("appId"), row.get("cloud"), row.get("area")), Collectors.reducing(BigDecimal.ZERO, row -> (BigDecimal) row.get("cost"), BigDecimal::add)));

        Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>)DataRowExtraInfoUtils::attachResourceNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("usageAmountUnit"))
                .andThen(DataRowExtraInfoUtils.getSellUsageAmount(false, "chargeUnit", "usageAmountUnit"))
                .andThen(item -> {
                    try {
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                        item.put("groupTotalCost", totalCostGroupMap.get(String.format("%s-%s-%s", item.get("appId"), item.get("cloud"), item.get("area"))));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }
                });
        DataRowExtraInfoUtils.attach(result, processor);
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>(result);
        serviceResult.setSuccess(true);

        return serviceResult;
    }

    /**
     * Month-by-month income for an ISV. For each cloud-area key and each month from yearMonthBegin
     * to yearMonthEnd, it reports usageCost, resourceCost and their difference. A "total-prod"
     * entry holds the same figures summed over all cloud-areas.
     */
    @Override
    public DWServiceResult getIncomeAndExpensesList(ISVCloudResourcesCostPageableQueryParams queryParams) throws Exception {

        // Overwrites the caller's params with page 1, size 99999 and area "prod". Both the details
        // process and cloudResourcesCostService.getList then read these values.
        queryParams.setPageNumber(1);
        queryParams.setPageSize(99999);
        queryParams.setArea("prod");
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();

        // The details process returns two views of the same rows: cloud-area → resourceId →
        // monthly rows, and yearMonth → cloud-area → rows.
        Map<String, Object> usageBill = getgetIncomeAndExpensesDetailsProcess(queryParams);
        Map<String, Map<String, List<Map<String, Object>>>> cloudAreaUsageBillMap = (Map<String, Map<String, List<Map<String, Object>>>>)usageBill.get("cloudAreaIndicatorResultMap");
        Map<String, Map<String, List<Map<String, Object>>>> yearMonthUsageBillMap = (Map<String, Map<String, List<Map<String, Object>>>>)usageBill.get("yearMonthIndicatorResultMap");

        DWPaginationListMapServiceResult resourceBill = // ISV只能看到prod環境的資源帳單資料.
                this.cloudResourcesCostService.getList(queryParams);

        // Groups the resource bill by lower-cased "cloud-area", then by yearMonth, so it can be
        // looked up per cloud-area and per month.
        Map<String, Map<String, List<Map<String, Object>>>> cloudAreaResourceBillMap = resourceBill
                        .getData().stream()
                .collect(Collectors.groupingBy(cloudArea -> (cloudArea.get("cloud") + "-" + cloudArea.get("area")).toLowerCase(),
                        Collectors.groupingBy(indicator -> (String) indicator.get("yearMonth"), Collectors.toList())));


        // With no data on either side, the result is an empty map without a "total-prod" entry.
        if (cloudAreaUsageBillMap.isEmpty() && cloudAreaResourceBillMap.isEmpty()) {
            return DWServiceResultBuilder.build(true, result);
        }


        // Union of cloud-area keys from both sources, usage keys first, each kept once.
        List<String> allCloudArea = Stream.concat(cloudAreaUsageBillMap.keySet().stream(), cloudAreaResourceBillMap.keySet().stream())
                .distinct()
                .collect(Collectors.toList());
        List<String> monthList = getMonthBetweenDate(queryParams.getYearMonthBegin(), queryParams.getYearMonthEnd() );
        List<Map<String, Object>> totalResult = new ArrayList<>();

        // Each cloud-area gets one row per month of monthList, even months without data, where
        // both costs stay zero.
        for (String cloudArea : allCloudArea) {

            List<Map<String, Object>> monthResult = new ArrayList<>();
            result.put(cloudArea, monthResult);

            for (String month : monthList) {

                Map<String, Object> dataResult = new LinkedHashMap<>();
                monthResult.add(dataResult);

                dataResult.put("yearMonth", month);
                Map<String, List<Map<String, Object>>> usageBillMap = cloudAreaUsageBillMap.get(cloudArea);
                BigDecimal usageCost = BigDecimal.ZERO;
                if (usageBillMap != null) {
                    // Each inner list belongs to one resource and was padded by the details
                    // process to one row per month of the same range. So findFirst finds a row for
                    // every month here.
                    for (List<Map<String, Object>> usageMonthList : usageBillMap.values()) {
                        Map<String, Object> usageMonthData = usageMonthList.stream().filter(data -> month.equals(data.get("yearMonth"))).findFirst().get();
                        // For example, two resources costing 12.00 and 3.50 in 202401 give
                        // usageCost 15.50.
                        BigDecimal monthTemp =  (BigDecimal)usageMonthData.get("cost");
                        usageCost = usageCost.add(monthTemp);
                    }
                }
                dataResult.put("usageCost", usageCost);

                BigDecimal resourceCost = BigDecimal.ZERO;
                Map<String, List<Map<String, Object>>> resourceBillMap = cloudAreaResourceBillMap.get(cloudArea);
                if (resourceBillMap != null) {
                    // When no resource bill rows exist for this month, resourceCost stays at zero.
                    List<Map<String, Object>> resourList = resourceBillMap.get(month);
                    if (resourList != null) {

                        for (Map<String, Object> resource : resourList) {
                            BigDecimal monthTemp =  (BigDecimal)resource.get("cost");
                            resourceCost = resourceCost.add(monthTemp);
                        }
                    }
                }
                dataResult.put("resourceCost", resourceCost);
                // For example, 15.50 − 9.20 gives income 6.30. Income is negative when resource
                // cost exceeds usage cost.
                dataResult.put("income", usageCost.subtract(resourceCost));
            }
        }


        // Month totals across every cloud-area, stored under "total-prod" with the same fields as
        // the per-cloud rows.
        for (String yearMonth : monthList) {
            Map<String, Object> totalMap = new LinkedHashMap<>();
            totalResult.add(totalMap);

            BigDecimal totalUsageCost = BigDecimal.ZERO;
            // When the map is not empty, the details process created a key for every month of the
            // same range, so get(yearMonth) returns a map rather than null.
            if (!yearMonthUsageBillMap.isEmpty()) {
                for (List<Map<String, Object>> indicatorDataList : yearMonthUsageBillMap.get(yearMonth).values()) {
                    for (Map<String, Object> data : indicatorDataList) {
                        BigDecimal indicatorTemp =  (BigDecimal)data.get("cost");
                        totalUsageCost = totalUsageCost.add(indicatorTemp);
                    }
                }
            }
            totalMap.put("yearMonth", yearMonth);
            totalMap.put("usageCost", totalUsageCost);

            // Filters the ungrouped resource bill, so rows from every cloud and area count toward
            // the month total.
            List<Map<String, Object>> resourceMonthDataList = resourceBill.getData()
                    .stream().filter(data -> yearMonth.equals(data.get("yearMonth"))).collect(Collectors.toList());
            BigDecimal totalResourceCost = BigDecimal.ZERO;
            for (Map<String, Object> data : resourceMonthDataList) {
                totalResourceCost = totalResourceCost.add((BigDecimal)data.get("cost"));
            }
            totalMap.put("resourceCost", totalResourceCost);
            totalMap.put("income", totalUsageCost.subtract(totalResourceCost));
        }
        result.put("total-prod", totalResult);

        return DWServiceResultBuilder.build(true, result);
    }

    /**
     * Finds the distinct prod resources (resourceType 2 or 3 on the three listed clouds) an ISV
     * used within the range. It counts them and takes one page of them. It then loads monthly sums
     * per resource and builds the two nested maps. Both maps are empty when the count is zero.
     */
    private Map<String, Object> getgetIncomeAndExpensesDetailsProcess(ISVCloudResourcesCostPageableQueryParams queryParams) throws Exception {

        Map<String, Object> resultMap = new HashMap<>();

        // yearMonth strings are six-digit yyyyMM; for example, "202311" gives year 2023 and month
        // 11.
        int startYear = Integer.parseInt(queryParams.getYearMonthBegin().substring(0, 4));
        int startMonth = Integer.parseInt(queryParams.getYearMonthBegin().substring(4));
        int endYear = Integer.parseInt(queryParams.getYearMonthEnd().substring(0, 4));
        int endMonth = Integer.parseInt(queryParams.getYearMonthEnd().substring(4));
        String isv = queryParams.getIsv();

        log.info(String.format("%s年%s月- %s年%s月 中台租户isv[%s] 费用收支分析明细查询 ", startYear, startMonth, endYear, endMonth, isv ));

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // The row-value comparisons check year and month together. So 202311..202402 covers
        // 2023-11 through 2024-02 across the year boundary.
        String queryCountSQL = "select MAX(id) AS id,  cloud, area, resourceId  from crusc_isv_resources_cost_usage_details " +
                " where (`year`,`month`) >= (?, ?) AND  (`year`,`month`) <= (?,?) and isv = ? " +
                " and cloud in ('aliyun','huawei','azure') and area = 'prod' and resourceType in (2,3) " +
                " group by cloud, area, resourceId order by cloud, area, resourceId";

        // Counts grouped resources rather than detail rows by wrapping the grouping query as a
        // subquery.
        String queryCountSQLFormat = "select count(1) as totalCount from (%s) as cnt";
        List<Map<String, Object>> count = this.dao.select(option, String.format(queryCountSQLFormat, queryCountSQL)
                ,new Object[]{startYear, startMonth, endYear, endMonth, isv});
        long totalCount = (long) count.get(0).get("totalCount");

        String pageableSQL = queryCountSQL + " limit ?, ?";
        // Zero-based LIMIT offset: page 3 with size 20 starts at 40, and page 1 starts at 0.
        int startIndex = queryParams.getPageSize() * (queryParams.getPageNumber() - 1);
        List<Map<String, Object>> pageableResult = this.dao.select(option, pageableSQL
                ,new Object[]{startYear, startMonth, endYear, endMonth, isv, startIndex, queryParams.getPageSize()});


        Map<String, Map<String, List<Map<String, Object>>>> cloudAreaResultMap = new LinkedHashMap<>();
        Map<String, Map<String, List<Map<String, Object>>>> yearMonthResultMap = new LinkedHashMap<>();

        if (totalCount > 0) {
            List<Map<String, Object>> allResult = new ArrayList<>();
            // Runs one query per resource on the page, each reusing the five range and isv values
            // plus that resource's cloud, area and resourceId.
            for (Map<String, Object> objectMap : pageableResult) {
                List<Object> query = new ArrayList<>(Arrays.asList(startYear, startMonth, endYear, endMonth, isv, objectMap.get("cloud"), objectMap.get("area"), objectMap.get("resourceId")));
                // yearMonth is built as zero-padded yyyyMM, for example year 2024 and month 3 give
                // "202403". This matches the strings from getMonthBetweenDate, so the two can be
                // compared with equals.
                String mainSQL = "select MAX(id) AS id, concat(lpad(`year`,4,0),lpad(`month`,2,0)) AS yearMonth, cloud, area, resourceId, resourceName, chargeUnit," +
                        " sum(usageAmount) as usageAmount, sum(cost) as cost  from crusc_isv_resources_cost_usage_details" +
                        " where (`year`,`month`) >= (?, ?) AND  (`year`,`month`) <= (?,?) and isv = ? " +
                        " and cloud = ? and area = ? and resourceId = ?  group by year, month, cloud, area, resourceId, resourceName order by yearMonth, cloud, area, resourceId";

                List<Map<String, Object>> result = this.dao.select(option, mainSQL, query.toArray());

                allResult.addAll(result);
            }

            // The outer map is a LinkedHashMap, so cloud-areas keep the order in which rows were
            // loaded. Its keys are cloud-area as stored, without lower-casing.
            if (allResult.size() > 0) {

                // map = {Map<cloud-area, Map<resourceId, List<indicatorData>>>}
                cloudAreaResultMap = allResult.stream().collect(
                        Collectors.groupingBy(cloudArea -> cloudArea.get("cloud") + "-" + cloudArea.get("area"),
                                LinkedHashMap::new,
                                Collectors.groupingBy(indicator -> (String) indicator.get("resourceId"),
                                        Collectors.toList())));

                yearMonthResultMap = new LinkedHashMap<>();
                List<String> monthList = getMonthBetweenDate(queryParams.getYearMonthBegin(), queryParams.getYearMonthEnd() );
                for (String yearMonth : monthList) {
                    Map<String, List<Map<String, Object>>> yearMonthMap = new LinkedHashMap<>();
                    yearMonthResultMap.put(yearMonth, yearMonthMap);

                    // For every month and resource, takes that resource's row for the month. If
                    // the resource had no usage that month, it builds a zero-cost row from the
                    // resource's first row. The new row goes into the resource's own list, which
                    // is then re-sorted by yearMonth. So cloudAreaResultMap ends up padded too,
                    // with one row per month.
                    cloudAreaResultMap.forEach((cloudArea, indicators) -> {
                        List<Map<String, Object>> indicatorList = new ArrayList<>();
                        yearMonthMap.put(cloudArea, indicatorList);

                        indicators.forEach((indicatorName, indicatorData) -> {

                            Map<String, Object> yearMonthData = indicatorData.stream().filter(data -> yearMonth.equals(data.get("yearMonth"))).findAny().orElse(null);
                            if (yearMonthData == null) {
                                yearMonthData = new LinkedHashMap<>();
                                yearMonthData.put("yearMonth", yearMonth);
                                yearMonthData.put("cloud", indicatorData.get(0).get("cloud"));
                                yearMonthData.put("area", indicatorData.get(0).get("area"));
                                yearMonthData.put("resourceId", indicatorData.get(0).get("resourceId"));
                                yearMonthData.put("resourceName", indicatorData.get(0).get("resourceName"));
                                yearMonthData.put("chargeUnit", indicatorData.get(0).get("chargeUnit"));
                                yearMonthData.put("usageAmount", BigDecimal.ZERO);
                                yearMonthData.put("cost", BigDecimal.ZERO);
                                indicatorData.add(yearMonthData);

                                indicatorData.sort(Comparator.comparing(o -> ((String) o.get("yearMonth"))));
                            }

                            // chargeUnitName comes from the first row's chargeUnit, so every month
                            // of a resource shares one unit label.
                            yearMonthData.put("chargeUnitName", I18nUtils.getUsageUnitName( (String)indicatorData.get(0).get("chargeUnit")));
                            indicatorList.add(yearMonthData);
                        });
                    });
                }
            }
        }

        resultMap.put("cloudAreaIndicatorResultMap", cloudAreaResultMap);
        resultMap.put("yearMonthIndicatorResultMap", yearMonthResultMap);
        resultMap.put("totalCount", totalCount);
        return resultMap;
    }

    /**
     * Same data as the income analysis, trimmed to the cloud-area map and totalCount. Paging uses
     * the caller's own pageNumber and pageSize.
     */
    @Override
    public DWServiceResult getIncomeAndExpensesDetailsList(ISVCloudResourcesCostPageableQueryParams queryParams) throws Exception {

        Map<String, Object> resultMap = getgetIncomeAndExpensesDetailsProcess(queryParams);
        resultMap.remove("yearMonthIndicatorResultMap");
        return DWServiceResultBuilder.build(true, resultMap);
    }


    /**
     * Lists every yyyyMM from startTime to endTime inclusive, one calendar month at a time. For
     * example, "202311" to "202402" gives 202311, 202312, 202401, 202402. An end before the start
     * yields an empty list, and unparsable input throws ParseException.
     */
    public static List<String> getMonthBetweenDate(String startTime, String endTime) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        List<String> list = new ArrayList<>();
        Date startDate = sdf.parse(startTime);

        Date endDate = sdf.parse(endTime);
        Calendar calendar = Calendar.getInstance();

        while (startDate.getTime() <= endDate.getTime()) {
            list.add(sdf.format(startDate));
            calendar.setTime(startDate);
            calendar.add(Calendar.MONTH, 1);
            startDate = calendar.getTime();
        }
        return list;
    }

    /**
     * Per-cloud cost for one tenant, year and month, returned as cloud → totalCost.
     * Collectors.toMap needs unique keys, which GROUP BY cloud provides.
     */
    private Map<String, Object> getEachCloudCostSummary(CloudAreaRUConsumerCostQueryParams params) {
        String groupByCloudSQL = "SELECT usageCloud.cloud, sum(usageDetails.cost) totalCost FROM crusc_cost_accounting_usage_details usageDetails " +
                "  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
                "      ON usageDetails.parentId = usageCloud.id " +
                "  LEFT JOIN crusc_cost_accounting_master usageMaster " +
                "      ON usageCloud.parentId = usageMaster.id" +
                " WHERE usageDetails.masterId IN ( " +
                "       SELECT id FROM crusc_cost_accounting_master m WHERE " +
                "          YEAR=? AND MONTH=?)" +
                "       AND tenantId=? GROUP BY cloud";

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        List<Map<String, Object>> groupCloudSummaryResult = dao.select(option, groupByCloudSQL, new Object[] {Integer.valueOf(params.getYear()), Integer.valueOf(params.getMonth()), params.getTenantId()});
        Map<String, Object> groupCloudMap = groupCloudSummaryResult.stream().collect(Collectors.toMap(s -> (String) s.get("cloud"), s -> s.get("totalCost")));

        return groupCloudMap;
    }

    /**
     * Per-month cost for one tenant across the whole year, padded afterwards by fillEmptyMonth.
     */
    private List<Map<String, Object>> getEachMonthCostSummary(CloudAreaRUConsumerCostQueryParams params) {
        String groupByMonthSQL = "SELECT usageMaster.month, sum(usageDetails.cost) totalCost FROM crusc_cost_accounting_usage_details usageDetails " +
                "  LEFT JOIN crusc_cost_accounting_cloud_details usageCloud " +
                "      ON usageDetails.parentId = usageCloud.id " +
                "  LEFT JOIN crusc_cost_accounting_master usageMaster " +
                "      ON usageCloud.parentId = usageMaster.id" +
                " WHERE usageDetails.masterId IN ( " +
                "       SELECT id FROM crusc_cost_accounting_master m WHERE YEAR=?)" +
                "   AND tenantId=? GROUP BY month";

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> groupMonthSummaryResult = dao.select(option, groupByMonthSQL, new Object[] {Integer.valueOf(params.getYear()), params.getTenantId()});
        fillEmptyMonth(params, groupMonthSummaryResult);

        return groupMonthSummaryResult;
    }


    /**
     * Adds a zero-cost row for each month 1 to 12 missing from monthCostList and sorts the list in
     * place by month. For example, data for months 3 and 7 gains ten zero rows. Month values are
     * cast to Integer, so the month column must arrive as Integer.
     */
    private void fillEmptyMonth(CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> monthCostList) {
        List<Map<String, Object>> fillRowList = new ArrayList<>();

        Set<Integer> existMonth = monthCostList.stream().map(item -> (Integer) item.get("month"))
                .collect(Collectors.toSet());

        for (int i = 1; i <= 12; i++) {
            if (!existMonth.contains(i)) {
                Map<String, Object> emptyValueRow = new HashMap<>();

                // The padding row has the same two keys as a query row, so callers read both kinds
                // the same way.
                emptyValueRow.put("month", i);
                emptyValueRow.put("totalCost", new BigDecimal("0"));
                fillRowList.add(emptyValueRow);
            }
        }

        monthCostList.addAll(fillRowList);

        monthCostList.sort(Comparator.comparing( monthRow -> (Integer)monthRow.get("month")) );
    }
}
