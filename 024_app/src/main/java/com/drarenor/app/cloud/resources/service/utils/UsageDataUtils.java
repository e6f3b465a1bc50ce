/*
 * Static helpers that enrich, pad and rescale usage-statistics rows, each row being a map from
 * column name to value. Query results pass through attachCloudAndIndicatorInfo or the two
 * attachAppNameAndTenantNameInfo overloads to gain display columns. fillEmptyIndicatorValueAndSort
 * appends zero rows for indicators with no data, and convertUnitAndAmountValue adds charge amounts
 * and, when the static switch is on, rescales byte and second amounts. The name lookups go through
 * the static isvInfoProvider, which must be set through its setter first. Indicator metadata comes
 * from the UsageIndicatorManager bean in the Spring context.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.cloud.resources.component.APPInfo;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.TenantInfo;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.indicator.pojo.SuspendedIndicator;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParamsUtils;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;

public class UsageDataUtils {

    private static Log log = LogFactory.getLog(UsageDataUtils.class);

    /**
     * Column keys written into row maps; the three "old" keys keep the unit, unit name and amount
     * a row had before convertByte or convertSecond rescaled it.
     */
    public static final String COLUMN_INDICATOR_UNIT = "indicatorUnit";
    public static final String COLUMN_INDICATOR_UNIT_NAME = "indicatorUnitName";
    public static final String COLUMN_OLD_INDICATOR_UNIT = "oldIndicatorUnit";
    public static final String COLUMN_OLD_INDICATOR_UNIT_NAME = "oldIndicatorUnitName";
    public static final String COLUMN_OLD_USAGE_AMOUNT = "oldUsageAmount";

    /**
     * Static, so one value governs every caller; it defaults to false, which leaves rows in their
     * stored units unless a setter call turns it on.
     */
    private static boolean autoConvertUnitAndAmountValue = false;

    /**
     * Static provider behind getAppInfo and every name lookup; it is null until setIsvInfoProvider
     * runs, so that call must come before any of those methods.
     */
    private static ISVInfoProvider isvInfoProvider;

    public static void setIsvInfoProvider(ISVInfoProvider isvInfoProvider) {
        UsageDataUtils.isvInfoProvider = isvInfoProvider;
    }

    /**
     * 自动转换单位及数值开关
     */
    public static boolean isAutoConvertUnitAndAmountValue() {
        return autoConvertUnitAndAmountValue;
    }

    public static void setAutoConvertUnitAndAmountValue(boolean autoConvertUnitAndAmountValue) {
        UsageDataUtils.autoConvertUnitAndAmountValue = autoConvertUnitAndAmountValue;
    }

    /**
     * Reads the self-cloud property from the Spring environment on each call, so it returns null
     * when the property is not configured.
     */
    public static String getCurrentCloud() {
        Environment environment = SpringContextUtils.getEnvironment();
        String selfCloud = environment.getProperty(CrossCloudQueryUtils.KEY_SELF_CLOUD_LOCATION);
        return selfCloud;
    }

    public static APPInfo getAppInfo(String appId) throws Exception {
        return isvInfoProvider.getAppInfo(appId);
    }

    /**
     * Overwrites any existing indicatorId, indicatorName, indicatorUnit and indicatorOrder values
     * in the given map.
     */
    public static void attachIndicatorInfo(UsageIndicator indicator, Map<String, Object> usageData) {
        usageData.put("indicatorId", indicator.getId());
        usageData.put("indicatorName", indicator.getName());
        usageData.put(COLUMN_INDICATOR_UNIT, indicator.getUsageUnit());
        usageData.put("indicatorOrder", indicator.getOrder());
    }


    /**
     * Cloud and area are normalized through ValidationUtils before being stored, while the display
     * names come from I18nUtils using the raw params.
     */
    public static void attachCloudAreaInfo(CloudAreaQueryParams params, Map<String, Object> usageData) {
        usageData.put("cloud", ValidationUtils.getCloud(params.getCloud()));
        usageData.put("area", ValidationUtils.getArea(params.getArea()));
        usageData.put("cloudName", I18nUtils.getCloudI18nName(params));
        usageData.put("areaName", I18nUtils.getAreaI18nName(params));
    }

    /**
     * Produces the same cloud, area and indicator columns the attach methods put into maps, plus
     * indicator type, type name and unit name. Each FieldInfo takes the value wrapped in double
     * quotes with String.format, followed by the output column name. Cloud and area here come from
     * CloudAreaQueryParamsUtils rather than ValidationUtils.
     */
    public static List<FieldInfo> createSelectCloudAndIndicatorInfoList(CloudAreaQueryParams params, UsageIndicator indicator) {
        //cloud area by request
        List<FieldInfo> fieldInfoList = new ArrayList<>();
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", CloudAreaQueryParamsUtils.getCloud(params)), "cloud"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", CloudAreaQueryParamsUtils.getArea(params)), "area"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", I18nUtils.getCloudI18nName(params)), "cloudName"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", I18nUtils.getAreaI18nName(params)), "areaName"));
        //indicator
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", indicator.getId()), "indicatorId"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", indicator.getName()), "indicatorName"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", indicator.getType()), "indicatorType"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", I18nUtils.getUsageTypeName(indicator.getType())), "indicatorTypeName"));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", indicator.getUsageUnit()), COLUMN_INDICATOR_UNIT));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", I18nUtils.getUsageUnitName(indicator.getUsageUnit())), COLUMN_INDICATOR_UNIT_NAME));
        fieldInfoList.add(new FieldInfo(String.format("\"%s\"", indicator.getOrder()), "indicatorOrder"));

        return fieldInfoList;
    }



    /**
     * Builds a row shaped like a queried row with a zero BigDecimal amount, so an indicator with
     * no data still shows up with its cloud, area and indicator columns.
     */
    public static Map<String, Object> createCloudAndIndicatorZeroUsageRow(CloudAreaQueryParams queryParams, UsageIndicator indicator) {
        Map<String, Object> zeroCountRow = new HashMap<>();
        zeroCountRow.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, new BigDecimal(0));
        attachCloudAreaInfo(queryParams, zeroCountRow);
        attachIndicatorInfo(indicator, zeroCountRow);
        return zeroCountRow;
    }


    /**
     * Both attach steps run on every row, so each row ends up with one indicator's and one
     * cloud/area's columns, replacing any values it already had.
     */
    public static void attachCloudAndIndicatorInfo(CloudAreaQueryParams params, UsageIndicator indicator, List<Map<String, Object>> usageDataList) {
        for (Map<String, Object> item : usageDataList) {
            //indicator
            attachIndicatorInfo(indicator, item);

            //cloud and area
            attachCloudAreaInfo(params, item);
        }
    }


    /**
     * attach application name, tenant name and call tenant name info
     */
    public static void attachAppNameAndTenantNameInfo(boolean attachTenantId, Map<String, UsageIndicator> indicatorMap, List<Map<String, Object>> usageDataList) throws Exception {
        // Only callTenantName gets an initial value; appName and tenantName are assigned on every
        // path that reaches the puts, and callTenantName is reset for each row, so nothing leaks
        // from one row to the next.
        String appName;
        String tenantName, callTenantName = null;
        for (int i = usageDataList.size() - 1; i >= 0; i--) {
            Map<String, Object> item = usageDataList.get(i);
            // The row's indicatorId must be a key of indicatorMap; its stats table info supplies
            // the actual column names that hold the tenant, app and call-tenant ids.
            UsageIndicator indicator = indicatorMap.get(item.get("indicatorId"));

            String tenantIdColumnName = indicator.getDataSourceInfo().getStatsTableInfo().getColumnName(StatsColumnType.TenantId);
            String appIdColumnName = indicator.getDataSourceInfo().getStatsTableInfo().getColumnName(StatsColumnType.AppId);
            String callTenantIdColumnName = indicator.getDataSourceInfo().getStatsTableInfo().getColumnName(StatsColumnType.CallTenantId);

            // Only rows with a non-null usage amount get names; rows whose amount is null are left
            // untouched.
            boolean isJoinedWithUsageDetailTable = item.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT) != null;
            if (isJoinedWithUsageDetailTable) {
                //applicatoinId
                String appId = (String) item.get(appIdColumnName);
                // A stats table without a call-tenant column yields a null column name, and
                // callTenantName then becomes the empty string.
                String callTenantId = callTenantIdColumnName == null ? null : (String) item.get(callTenantIdColumnName);
                if (appId != null && !appId.isEmpty()) {
                    //appInfo
                    APPInfo appInfo = isvInfoProvider.getAppInfo(appId);
                    appName = appInfo.getCurrentName();
                    tenantName = appInfo.getTenantName();
                    //if attachTenantId is true and the row has no tenantId, fill in the application's tenantId
                    String dbRowTenantId = (String) item.get(tenantIdColumnName);
                    // The app's tenant id is written only when requested and the row has none.
                    // dbRowTenantId still holds the original empty value, so the check below is
                    // skipped and the app's tenant name is kept.
                    if (attachTenantId && (dbRowTenantId == null || dbRowTenantId.isEmpty())) {
                        item.put(tenantIdColumnName, appInfo.getTenantId());
                    }
                    if (dbRowTenantId != null && !dbRowTenantId.isEmpty()) {
                        //检查外部传的tenantId到底有没有匹配到应用
                        boolean isTenantIdNotMapping = Objects.equals(dbRowTenantId, appInfo.getTenantId());
                        if (!isTenantIdNotMapping) {
                            //get dbRow tenantId mapping to tenantInfo to replace tenantName
                            TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(dbRowTenantId);
                            tenantName = tenantInfo.getName();
                        }
                    }
                } else {
                    //if appId is empty, it may be only tenantId for request params on attach filed in application row data
                    appName = "";
                    String tenantId = (String) item.get(tenantIdColumnName);
                    TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(tenantId);
                    tenantName = tenantInfo.getName();
                }

                //get call tenant name by tenant id
                if (callTenantId != null && !callTenantId.isEmpty()) {
                    TenantInfo callTenantInfo = isvInfoProvider.getTenantInfo(callTenantId);
                    callTenantName = callTenantInfo.getName();
                } else {
                    callTenantName = "";
                }

                item.put("appName", appName);
                item.put("tenantName", tenantName);
                item.put("callTenantName", callTenantName);
            }
        }
    }

    /**
     * attach application name and tenant name info
     */
    public static void attachAppNameAndTenantNameInfo(String tenantIdColumnName, String appIdColumnName, String isvColumnName, Map<String, Object> data) throws Exception {
        // The tenant column and the ISV column are resolved the same way; a null column name in
        // this array is skipped.
        String[] tenantIdList = {tenantIdColumnName, isvColumnName};
        //applicatoinId
        String appId = (String) data.get(appIdColumnName);
        if (appId != null && !appId.isEmpty()) {
            //appInfo
            APPInfo appInfo = isvInfoProvider.getAppInfo(appId);
            String appName = appInfo.getCurrentName();
            //put app name
            data.put(String.format("%sName", appIdColumnName.endsWith("Id") ? StringUtils.removeEnd(appIdColumnName, "Id") : appIdColumnName), appName);
        }
        //put tenant name
        for (String idColumnName : tenantIdList) {
            if (idColumnName != null) {
                String tenantId = (String) data.get(idColumnName);
                if (tenantId != null && !tenantId.isEmpty()) {
                    TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(tenantId);
                    String tenantName = tenantInfo.getName();
                    data.put(String.format("%sName", idColumnName.endsWith("Id") ? StringUtils.removeEnd(idColumnName, "Id") : idColumnName), tenantName);
                }
            }
        }
        //添加低代码租户类型
        Integer tenantType = (Integer) data.get("tenantType");
        if (tenantType != null) {
            //获取名称并添加
            data.put("tenantTypeName", TenantInfo.getTypeNmae(tenantType));
        }
    }

    /**
     * Rows where the column is missing or null get a zero BigDecimal, so later arithmetic and
     * display never see null; rows that already have an amount are left untouched.
     */
    public static void fixNullUsageAmount(String usageAmountColumnName, List<Map<String, Object>> usageDataList) {
        usageDataList.forEach(
                row -> {
                    if (row.get(usageAmountColumnName) == null) {
                        row.put(usageAmountColumnName, new BigDecimal(0));
                    }
                }
        );
    }


    public static boolean hasGroup(UsageStatsQueryParams queryParams) {
        // True when at least one group field is set. Unlike the two methods below, the group-field
        // set is used without a null check.
        return queryParams.getGroupFields().size() > 0;
    }


    public static boolean hasSpecificTypeGroup(UsageStatsQueryParams queryParams, StatsColumnType columnType) {
        Set<StatsColumnType> groupFields = queryParams.getGroupFields();
        if (groupFields == null || columnType == null) {
            return false;
        }

        // StatsColumnType values are compared with ==, which matches each enum constant by
        // identity.
        return queryParams.getGroupFields().stream().anyMatch(c -> c == columnType);
    }


    /**
     * Treats a null group-field set and an empty one alike as having no grouping.
     */
    public static boolean isEmptyGroup(UsageStatsQueryParams queryParams) {
        Set<StatsColumnType> groupFields = queryParams.getGroupFields();
        return (groupFields == null || groupFields.size() == 0);
    }

    /**
     * 为当前页中没有资料的指标补上零用量资料
     */
    public static void fillEmptyIndicatorValueAndSort(UsageStatsPageableQueryParams params,
                                                      List<UsageIndicator> currentPageIndicatorList,
                                                      List<Map<String, Object>> usageStatsQueryResult) {
        // Zero rows are collected separately and appended only after the loop, so the result list
        // is not modified while it is being streamed. For example, with page indicators A, B and C
        // and result rows only for A, zero rows for B and C are appended at the end. Whenever any
        // indicator does have rows, null amounts are zero-filled across the whole result list.
        List<Map<String, Object>> zeroUsageList = new ArrayList<>();
        for (UsageIndicator indicator : currentPageIndicatorList) {
            String indicatorId = indicator.getId();
            if (!usageStatsQueryResult.stream().anyMatch(row -> indicatorId.equals(row.get("indicatorId")))) {
                zeroUsageList.add(createUsageZeroCountRow(params, indicator));
            } else {
                UsageDataUtils.fixNullUsageAmount(
                        StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT,
                        usageStatsQueryResult);
            }
        }

        usageStatsQueryResult.addAll(zeroUsageList);
    }


    public static Map<String, Object> createUsageZeroCountRow(UsageStatsPageableQueryParams params, UsageIndicator indicator) {
        return createCloudAndIndicatorZeroUsageRow(params, indicator);
    }

    /**
     * Resolves the indicator, then throws DWRuntimeException naming the normalized cloud and area
     * when the indicator does not support them; isSupport performs the same check but returns the
     * boolean instead.
     */
    public static void validate(String indicatorId, CloudAreaQueryParams cloudAreaQueryParams) {

        UsageIndicatorManager indicatorManager = SpringContextUtils.getContext().getBean(UsageIndicatorManager.class);
        UsageIndicator indicator = indicatorManager.get(indicatorId);


        String cloud = ValidationUtils.getCloud(cloudAreaQueryParams.getCloud());
        String area = ValidationUtils.getArea(cloudAreaQueryParams.getArea());
        if (!indicator.isSupported(cloud, area)) {
            throw new DWRuntimeException(String.format("indicator is not support this cloud(%s) area(%s)!", cloud, area));
        }
    }

    public static boolean isSupport(String indicatorId, CloudAreaQueryParams cloudAreaQueryParams) {

        UsageIndicatorManager indicatorManager = SpringContextUtils.getContext().getBean(UsageIndicatorManager.class);
        UsageIndicator indicator = indicatorManager.get(indicatorId);


        String cloud = ValidationUtils.getCloud(cloudAreaQueryParams.getCloud());
        String area = ValidationUtils.getArea(cloudAreaQueryParams.getArea());
        return indicator.isSupported(cloud, area);
    }

    public static boolean isSuspend(String indicatorId, CloudAreaQueryParams cloudAreaQueryParams) {
        return isSuspend(indicatorId, cloudAreaQueryParams.getArea());
    }

    /**
     * The area is normalized through ValidationUtils before the suspended lookup, so both
     * overloads query SuspendedIndicator with the same normalized area.
     */
    public static boolean isSuspend(String indicatorId, String area){
        area = ValidationUtils.getArea(area);
        return SuspendedIndicator.isSuspend(area, indicatorId);
    }

    /**
     * The LinkedHashMap keeps the iteration order of the indicator's supported-area set for the
     * current cloud. Areas without a calculate time are left out, so the map may be empty.
     */
    public static Map<String, String> getCalculateScheduleTime(UsageIndicator indicator) {
        LinkedHashMap<String, String> scheduleTimeMap = new LinkedHashMap<>();
        Set<String> areaList = indicator.getSupportedArea(getCurrentCloud());
        for (String area : areaList) {
            String scheduleTime = indicator.getScheduleCalculateTime(area);
            if (scheduleTime == null) {
                continue;
            }
            scheduleTimeMap.put(area, scheduleTime);
        }
        return scheduleTimeMap;
    }

    /**
     * Same shape as getCalculateScheduleTime but reads the clear time: only areas of the current
     * cloud with a non-null clear time appear, in supported-area order.
     */
    public static Map<String, String> getClearScheduleTime(UsageIndicator indicator) {
        LinkedHashMap<String, String> scheduleTimeMap = new LinkedHashMap<>();
        Set<String> areaList = indicator.getSupportedArea(getCurrentCloud());
        for (String area : areaList) {
            String scheduleTime = indicator.getScheduleClearTime(area);
            if (scheduleTime == null) {
                continue;
            }
            scheduleTimeMap.put(area, scheduleTime);
        }
        return scheduleTimeMap;
    }

    /**
     * Same shape again for the collect time; areas whose collect time is null are skipped.
     */
    public static Map<String, String> getCollectScheduleTime(UsageIndicator indicator) {
        LinkedHashMap<String, String> collectTimeMap = new LinkedHashMap<>();

        Set<String> areaList = indicator.getSupportedArea(getCurrentCloud());
        for (String area : areaList) {
            String collectTime = indicator.getScheduleCollectTime(area);
            if (collectTime == null) {
                continue;
            }
            collectTimeMap.put(area, collectTime);
        }

        return collectTimeMap;
    }



    /**
     * A null or empty target set returns every valid indicator. Otherwise an indicator is kept
     * when the set contains either its id or its short code, so both kinds of key can be mixed in
     * one set.
     */
    public static List<UsageIndicator> getValidUsageIndicators(String cloud, String area, HashSet<String> targetIndicatorIdList) {
        List<UsageIndicator> validList = getValidUsageIndicators(cloud, area);
        if(targetIndicatorIdList != null && targetIndicatorIdList.size() > 0){
            return validList.stream()
                    .filter(i -> targetIndicatorIdList.contains(i.getId()) || targetIndicatorIdList.contains(i.getShortCode()))
                    .collect(Collectors.toList());
        }

        return validList;
    }


    /**
     * 取得可用的指标列表
     * 1.取得指定区域能用的指标列表
     * 2.若为当前所在的云，排除停用的指标
     * 3.只保留可见的指标
     */
    @SuppressWarnings("unchecked")
    public static List<UsageIndicator> getValidUsageIndicators(String cloud, String area) {

        // getAll receives the raw cloud and area, while the suspended check below uses the
        // normalized values.
        UsageIndicatorManager indicatorManager = SpringContextUtils.getContext().getBean(UsageIndicatorManager.class);
        List<UsageIndicator> indicators = indicatorManager.getAll(cloud, area);
        //1.要排除當前排除的清單，這是由當前區域決定的
        cloud = ValidationUtils.getCloud(cloud);
        area = ValidationUtils.getArea(area);

        // Suspended indicators are removed only when the requested cloud equals the current cloud
        // ignoring case; queries for other clouds keep them. Invisible indicators are dropped in
        // every case.
        if(StringUtils.equalsIgnoreCase(getCurrentCloud(), cloud)){
            indicators = SuspendedIndicator.excludeSuspendIndicators(area, indicators);
        }

        return indicators.stream().filter(i -> i.isVisible()).collect(Collectors.toList());
    }

    /**
     * Both arguments are ignored and the format is always SUM, with two %s placeholders filled in
     * order by the column name and its alias.
     */
    public static String getSelectAggregateFunctionFormat(UsageIndicator indicator, TimePeriod timePeriod) {
        String aggregateFunctionFormat = "SUM(%s) as %s";
        return aggregateFunctionFormat;
    }


    /**
     * 按照用量单位和用量数值进行转换
     * @param orgDataList 原始数据
     */
    public static void convertUnitAndAmountValue(List<Map<String, Object>> orgDataList) {
        // A null list is ignored, but an empty list still passes through harmlessly.
        if (orgDataList == null) {
            return;
        }

        //增加计费用量属性
        addChargeUnitAmount(orgDataList);

        if (!isAutoConvertUnitAndAmountValue()) {
            return;
        }

        // Each row's unit is read from its own indicatorUnit column, so rows from different
        // indicators are rescaled independently; units other than byte, kilobyte and second are
        // left as they are.
        for (Map<String, Object> row : orgDataList) {
            String unit = (String) row.get(COLUMN_INDICATOR_UNIT);
            if ("byte".equalsIgnoreCase(unit)
                    || "kilobyte".equalsIgnoreCase(unit)) {
                convertByte(row, unit);
            } else if ("second".equalsIgnoreCase(unit)) {
                convertSecond(row, unit);
            }
        }
    }

    /**
     * 增加计费用量、计费单位及其显示文本
     *
     * @param orgDataList 原始数据
     */
    public static void addChargeUnitAmount(List<Map<String, Object>> orgDataList) {
        // The indicator is looked up from each row's indicatorId, and the charge unit comes from
        // the indicator's support info for that row's cloud and area.
        UsageIndicatorManager indicatorManager = SpringContextUtils.getContext().getBean(UsageIndicatorManager.class);
        String chargeUnit = null;
        for (Map<String, Object> row : orgDataList) {
            String indicatorId = (String) row.get("indicatorId");
            String cloud = (String) row.get("cloud");
            String area = (String) row.get("area");
            // Any failure on a row, such as an unknown indicator, missing area info or a null
            // amount, is logged, and the loop moves on to the next row.
            try {
                UsageIndicator indicator = indicatorManager.get(indicatorId);
                String usageUnit = indicator.getUsageUnit();
                chargeUnit = indicator.getSupportAreaInfo(cloud, area).getChargeUnit();
                // A row with an empty usage or charge unit is skipped, and later rows are still
                // handled.
                if (StringUtils.isEmpty(usageUnit) || StringUtils.isEmpty(chargeUnit)) {
                    log.warn(String.format("指标 indicator = %s, 用量单位或计价单位为空, usageUnit = %s, chargeUni = %s", indicator.getId(), usageUnit, chargeUnit));
                    continue;
                }
                // Rows whose usage unit cannot be converted to the charge unit get no charge
                // columns at all.
                if (UsageUnitUtils.canConvert(usageUnit, chargeUnit)) {
                    //原有用量
                    Object value = row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
                    BigDecimal amount = null;
                    // BigDecimal amounts are used directly, Long values are wrapped, and anything
                    // else is parsed from its toString text.
                    if (value instanceof BigDecimal) {
                        amount = (BigDecimal) value;
                    } else if (value instanceof Long) {
                        amount = new BigDecimal((Long) value);
                    } else {
                        amount = new BigDecimal(value.toString());
                    }
                    //执行计费用量转换
                    BigDecimal chargeAmount = UsageUnitUtils.convertAmount(usageUnit, amount, chargeUnit);
                    // The CU prefix is added after convertAmount has run, so the conversion uses
                    // the bare unit while the stored chargeUnit and its display-name lookup use
                    // the prefixed one.
                    if (UsageType.CU == indicator.getType()) {
                        chargeUnit = "CU" + chargeUnit;
                    }
                    //计费用量
                    row.put("chargeAmount", chargeAmount);
                    //计费单位
                    row.put("chargeUnit", chargeUnit);
                    //计费单位显示文本
                    row.put("chargeUnitName", I18nUtils.getUsageUnitName(chargeUnit));
                }
            } catch (Exception e) {
                log.error(String.format("计价单位转换异常，indicatorId=【%s】，cloud=【%s】，area=【%s】，chargeUnit=【%s】", indicatorId, cloud, area, chargeUnit), e);
            }
        }
    }

    /**
     * 按照指标的用量单位转换用量数值
     *
     * @param indicator   指标
     * @param orgDataList 原始数据
     */
    public static void convertUnitAndAmountValue(UsageIndicator indicator, List<Map<String, Object>> orgDataList) {
        // Unlike the list-only overload, this one ignores the auto-convert switch, adds no charge
        // columns, and takes the unit from the given indicator for every row.
        if (orgDataList == null) {
            return;
        }

        String unit = indicator.getUsageUnit();
        for (Map<String, Object> row : orgDataList) {
            if ("byte".equalsIgnoreCase(unit)
                    || "kilobyte".equalsIgnoreCase(unit)) {
                convertByte(row, unit);
            } else if ("second".equalsIgnoreCase(unit)) {
                convertSecond(row, unit);
            }
        }
    }

    /**
     * Null amounts leave the row unchanged. Amounts are normalized to BigDecimal, using the same
     * rules as addChargeUnitAmount.
     */
    private static void convertByte(Map<String, Object> row, String unit) {
        Object value = row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
        if (value == null) {
            return;
        }

        //0-byte,1-kilobyte,2-megabyte,3-gigabyte
        String newUnit = null;
        BigDecimal amount = null;
        if (value instanceof BigDecimal) {
            amount = (BigDecimal) value;
        } else if (value instanceof Long) {
            amount = new BigDecimal((Long) value);
        } else {
            amount = new BigDecimal(value.toString());
        }

        BigDecimal divisor = null;
        if ("byte".equalsIgnoreCase(unit)) {
            BigDecimal oneKBtoBytes = new BigDecimal("1024");//1024
            BigDecimal oneMBtoBytes = new BigDecimal("1048576");//1024*1024
            BigDecimal oneGBtoBytes = new BigDecimal("1073741824");//1024*1024*1024
            // Below 1024 bytes there is no rescaling and newUnit stays null. For example,
            // 5,000,000 bytes is at least 1,048,576 and below 1,073,741,824, so it becomes
            // megabyte and 5000000/1048576 rounds to 4.77.
            if (amount.compareTo(oneKBtoBytes) == -1) {
            } else if (amount.compareTo(oneMBtoBytes) == -1) {
                newUnit = "kilobyte";
                divisor = oneKBtoBytes;
            } else if (amount.compareTo(oneGBtoBytes) == -1) {
                newUnit = "megabyte";
                divisor = oneMBtoBytes;
            } else {
                newUnit = "gigabyte";
                divisor = oneGBtoBytes;
            }
        } else if ("kilobyte".equalsIgnoreCase(unit)) {
            BigDecimal oneMBtoKB = new BigDecimal("1024");//1024
            BigDecimal oneGBtoKB = new BigDecimal("1048576");//1024*1024
            // Kilobyte amounts skip the kilobyte step. For example, 2048 KB is at least 1024 and
            // below 1,048,576, so it becomes 2.00 megabyte.
            if (amount.compareTo(oneMBtoKB) == -1) {
            } else if (amount.compareTo(oneGBtoKB) == -1) {
                newUnit = "megabyte";
                divisor = oneMBtoKB;
            } else {
                newUnit = "gigabyte";
                divisor = oneGBtoKB;
            }
        }

        if (newUnit != null) {
            // The original unit, unit name and amount are saved before being overwritten, so the
            // pre-conversion values stay available in the old* columns.
            row.put(COLUMN_OLD_INDICATOR_UNIT, unit);
            row.put(COLUMN_OLD_INDICATOR_UNIT_NAME, row.get(COLUMN_INDICATOR_UNIT_NAME));
            row.put(COLUMN_OLD_USAGE_AMOUNT, amount);

            BigDecimal newUsageAmount = amount.divide(divisor, 2, BigDecimal.ROUND_HALF_UP); //保留两位精度，四舍五入
            row.put(COLUMN_INDICATOR_UNIT, newUnit);
            row.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, newUsageAmount);
            row.put(COLUMN_INDICATOR_UNIT_NAME, I18nUtils.getUsageUnitName(newUnit));
        } else {
            // When no rescaling happens, only the display name for the unchanged unit is filled
            // in.
            row.put(COLUMN_INDICATOR_UNIT_NAME, I18nUtils.getUsageUnitName(unit));
        }
    }


    private static void convertSecond(Map<String, Object> row, String unit) {
        // Unlike convertByte, the amount is cast straight to BigDecimal, so a row holding a Long
        // amount here would throw ClassCastException.
        BigDecimal amount = (BigDecimal) row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
        if (amount == null) {
            return;
        }

        String indicatorTypePrefix = "";
        // indicatorType is read as a String and parsed as an int, so a non-numeric value throws
        // NumberFormatException; a CU-type indicator gets "CU" added before its unit names.
        String indicatorType = (String) row.get("indicatorType");
        if(org.apache.commons.lang.StringUtils.isNotEmpty(indicatorType)){
            if(UsageType.CU == Integer.parseInt(indicatorType)){
                indicatorTypePrefix = "CU";
            }
        }

        //0-second,1-minute,2-hour,3-day
        String newUnit = null;
        BigDecimal divisor = null;

        BigDecimal oneMinuteToSeconds = new BigDecimal("60");
        BigDecimal oneHourToSeconds = new BigDecimal("3600");
        BigDecimal oneDayToSeconds = new BigDecimal("86400");


        // Below 60 seconds nothing is rescaled. For example, 90 s becomes 1.500 minute and 7200 s
        // becomes 2.000 hour, while anything from 86400 s upward is expressed in days.
        if (amount.compareTo(oneMinuteToSeconds) == -1) {
        } else if (amount.compareTo(oneHourToSeconds) == -1) {
            newUnit = "minute";
            divisor = oneMinuteToSeconds;
        } else if (amount.compareTo(oneDayToSeconds) == -1) {
            newUnit = "hour";
            divisor = oneHourToSeconds;
        } else {
            newUnit = "day";
            divisor = oneDayToSeconds;
        }


        if (newUnit != null) {
            row.put(COLUMN_OLD_INDICATOR_UNIT, unit);
            row.put(COLUMN_OLD_INDICATOR_UNIT_NAME, indicatorTypePrefix + row.get(COLUMN_INDICATOR_UNIT_NAME));
            row.put(COLUMN_OLD_USAGE_AMOUNT, amount);

            // Seconds are rounded to three decimals half-up, where bytes are rounded to two.
            BigDecimal newUsageAmount = amount.divide(divisor, 3, BigDecimal.ROUND_HALF_UP); //保留三位精度，四舍五入
            row.put(COLUMN_INDICATOR_UNIT, newUnit);
            row.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, newUsageAmount);
            row.put(COLUMN_INDICATOR_UNIT_NAME, indicatorTypePrefix + I18nUtils.getUsageUnitName(newUnit));
        }else if(org.apache.commons.lang.StringUtils.isNotEmpty(indicatorTypePrefix)){
            row.put(COLUMN_INDICATOR_UNIT_NAME, indicatorTypePrefix + row.get(COLUMN_INDICATOR_UNIT_NAME));
        }

    }


    /**
     * The "user" unit counts as storage alongside the four byte-based units, and every other unit
     * counts as non-storage.
     */
    public static boolean isStorageType(UsageIndicator indicator) {
        boolean isStorageType = false;
        switch (indicator.getUsageUnit()) {
            case "byte":
            case "kilobyte":
            case "megabyte":
            case "gigabyte":
            case "user":
                isStorageType = true;
                break;
            default:
                isStorageType = false;
                break;
        }

        return isStorageType;
    }

}
