/*
 * Provides admin operations for usage indicators: listing their metadata, reporting the row counts
 * or earliest dates of their details and stats tables, showing cloud support, and registering
 * scheduled jobs for them. The job methods check user authority and pass to scheduleProcess, which
 * picks the indicators. The list overload of schedule then picks per-area run times and skips
 * suspended or unconfigured areas. The single-area overload builds the schedule parameters, and
 * resetScheduleNew replaces any schedule with the same id while the context group is switched to
 * "DWSys". postAnomalyDetection parses those same "sch-<prefix>-<area>-<id>" schedule ids back out
 * of run records, so the id format and that parser must change together.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.IUsageIndicatorService;
import com.drarenor.app.cloud.resources.service.job.IClearExpiredDataTask;
import com.drarenor.app.cloud.resources.service.job.IStandardCalculatorJob;
import com.drarenor.app.cloud.resources.service.job.IStandardCollectorJob;
import com.drarenor.app.cloud.resources.service.job.IStandardDataSyncJob;
import com.drarenor.app.cloud.resources.service.job.IUpdateTenantBalanceJob;
import com.drarenor.app.cloud.resources.service.job.IUsageAmountCheckingJob;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.dwapi.dwsys.service.IScheduleService;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;

public class UsageIndicatorServiceImpl implements IUsageIndicatorService {
    private static Log log = LogFactory.getLog(UsageIndicatorServiceImpl.class);

    @Autowired
    private IScheduleService scheduleService;

    @Autowired
    private UsageIndicatorManager indicatorManager;

    @Autowired
    private Environment environment;

    @Autowired
    private DWDao dao;

    public static final String PREFIX_CALCULATOR = "cal";

    public static final String PREFIX_COLLECTOR = "coll";
    public static final String PREFIX_SYNC_DETAILS = "sync";
    public static final String PREFIX_CHECK_USAGE_AMOUNT="chkua";
    private static final String PREFIX_UPDATE_TENANT_BALANCE = "uptenbal";
    public static final String PREFIX_CLEAR = "clear";
    public static final String PREFIX_ADDPT = "addpt";
    public static final String PREFIX_DELPT = "delpt";
    public static final String FORMAT_SCHEDULE_ACTION_PREFIX = "sch-%s-";
    public static final String FORMAT_SCHEDULE_ACTION_AREA_PREFIX = "sch-%s-%s-";
    public static final String FORMAT_SCHEDULE_ID_PREFIX = "sch-%s-%s-%s";
    private static final String FORMAT_OLD_SCHEDULE_ID_PREFIX = "sch-%s-%s";

    private static final String INDICATOR_ID_ALL = "all";

    private static final String COLUMN_DETECTION_ERROR = "error records";
    private static final String STATUS_TYPE_QUERY_ROW_COUNT = "1";
    private static final String STATUS_TYPE_QUERY_EARLIEST_DATE = "0";

    /**
     * Returns one "<table> is partitioned." line per supported area of the current cloud whose
     * details table is partitioned, joined with the platform line separator. Returns an empty
     * string when there are no areas, no data source info or no details table info.
     */
    private String getExtraInfo(UsageIndicator indicator) {
        List<String> extraInfoList = new ArrayList<>();
        Set<String> areaList = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
        if (areaList.size() > 0) {
            DataSourceInfo ds = indicator.getDataSourceInfo();
            if (ds != null) {
                DetailsTableInfo detailsTableInfo = ds.getDetailsTableInfo();
                if (detailsTableInfo != null) {
                    // Table names are looked up per area, so an indicator with two partitioned
                    // areas yields two lines, one per area-specific table name.
                    extraInfoList = areaList.stream().filter(a -> detailsTableInfo.isPartitioned(a))
                                                     .map(a -> String.format("%s is partitioned.", detailsTableInfo.getName(a)))
                                                     .collect(Collectors.toList());
                }
            }
        }
        return String.join(System.lineSeparator(), extraInfoList);
    }

    /**
     * Builds one ordered map per indicator for display; the LinkedHashMap keeps the keys in the
     * order they are put.
     */
    @Override
    public DWServiceResult getList() {
        List<UsageIndicator> indicatorList = this.indicatorManager.getAll();
        List<Map<String, Object>> infoList = indicatorList.stream().map(i -> {
            Map<String, Object> infoMap = new LinkedHashMap<>();
            infoMap.put("id", i.getId());
            infoMap.put("name", i.getName());
            infoMap.put("unit", i.getUsageUnit());
            infoMap.put("order", i.getOrder());
            infoMap.put("status", i.getStatus());
            infoMap.put("extraInfo", this.getExtraInfo(i));
            // The default calculate time is only shown for indicators that have a calculate job,
            // so the key is absent for all the others.
            if (i.hasCalculateJob()) {
                infoMap.put("default calculateJobTime", i.getDefaultScheduleCalculateTime());
            }
            infoMap.put("supportedArea", i.getAllSupportedArea());
            return infoMap;
        })
        .collect(Collectors.toList());
        return DWServiceResultBuilder.build(infoList);
    }

    /**
     * Lighter variant of getList with no status, extra info or areas, plus the unit name resolved
     * through I18nUtils.
     */
    @Override
    public DWServiceResult getSimpleInfoList() {
        List<UsageIndicator> indicatorList = this.indicatorManager.getAll();
        List<Map<String, Object>> infoList = indicatorList.stream()
                .map(i -> {
                    Map<String, Object> infoMap = new LinkedHashMap<>();
                    infoMap.put("id", i.getId());
                    infoMap.put("name", i.getName());
                    infoMap.put("order", i.getOrder());
                    infoMap.put("unit", i.getUsageUnit());
                    infoMap.put("unitName", I18nUtils.getUsageUnitName(i.getUsageUnit()));
                    return infoMap;
                })
                .collect(Collectors.toList());
        return DWServiceResultBuilder.build(infoList);
    }

    /**
     * Returns the indicators held by the manager under "current" and a fresh load from the
     * database under "db", both filtered to the requested ids. Comparing the two shows whether the
     * in-memory copy differs from the stored definition. Null ids give an empty map.
     */
    @Override
    public DWServiceResult get(Set<String> ids) {
        AuthorizationUtils.checkDrarenorUserAuthority();
        Map<String, Object> result = new LinkedHashMap<>();
        if (ids != null) {
            List<UsageIndicator> instanceQueryList = this.indicatorManager.getAll().stream()
                                          .filter(i -> ids.contains(i.getId()))
                                          .collect(Collectors.toList());
            result.put("current", instanceQueryList);
            // The loader is fetched from the Spring context on each call instead of being
            // injected, and load() re-reads every indicator before the id filter is applied.
            DBUsageIndicatorLoader dbUsageIndicatorLoader = SpringContextUtils.getContext().getBean(DBUsageIndicatorLoader.class);
            List<UsageIndicator> dbQueryList = dbUsageIndicatorLoader.load().stream()
                    .filter(i -> ids.contains(i.getId()))
                    .collect(Collectors.toList());
            result.put("db", dbQueryList);
        }
        return DWServiceResultBuilder.build(result);
    }

    /**
     * An id set holding only "*" (any case) selects every indicator. A statusType of "1" gives row
     * counts, and any other value, including null, gives earliest dates.
     */
    @Override
    public DWServiceResult getStatus(Set<String> ids, String statusType) {
        AuthorizationUtils.checkDrarenorUserAuthority();

        List<UsageIndicator> queryList = new ArrayList<>();
        if (ids.size() == 1 && "*".equalsIgnoreCase(ids.iterator().next())) {
            queryList = indicatorManager.getAll();
        } else {
            for (String id : ids) {
                queryList.add(indicatorManager.get(id));
            }
        }

        Object result;
        // The constant is compared first, so a null statusType falls through to the earliest-date
        // branch without an exception.
        if (STATUS_TYPE_QUERY_ROW_COUNT.equals(statusType)) {
            result = queryRowCountStatus(queryList);
        }
        else {
            result = queryEarliestDateStatus(queryList);
        }

        return DWServiceResultBuilder.build(result);
    }

    /**
     * Counts rows in the details and stats table of every supported area of each indicator, one
     * UNION ALL query per indicator. The result holds one entry per indicator id plus "overall", a
     * list of all rows sorted by rowCount, largest first.
     */
    private Object queryRowCountStatus(List<UsageIndicator> queryList) {
        List<Map<String, Object>> sortedList = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        // "all" keeps the original list object, which is filled in query order. The sort below
        // builds a new list that goes under "overall", so "all" stays unsorted.
        result.put("all", sortedList);

        for (UsageIndicator indicator : queryList) {
            List<Map<String, Object>> indicatorQueryResult = new ArrayList<>();
            List<String> sqlList = new ArrayList<>();
            String sql;

            Set<String> supportedAreas = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
            for (String supportedArea : supportedAreas) {
                // Suspended areas get a placeholder row in the per-indicator list only. They are
                // never queried and never appear in the sorted lists.
                if (UsageDataUtils.isSuspend(indicator.getId(), supportedArea)) {
                    Map<String, Object> suspendInfo = new LinkedHashMap<>();
                    suspendInfo.put("area", supportedArea);
                    suspendInfo.put("rowCount", "suspended!");
                    indicatorQueryResult.add(suspendInfo);
                    continue;
                }

                DataSourceInfo indicatorDataSource = indicator.getDataSourceInfo();

                // Area and table names are put into the SQL text directly with String.format. Each
                // area contributes two SELECTs, so an indicator with areas A and B sends four
                // unioned count queries in a single round trip.
                sql = String.format("SELECT '%s' as area, '明細表' as tableType, count(*) as rowCount from %s",
                                    supportedArea,
                                    indicatorDataSource.getDetailsTableInfo().getName(supportedArea));
                sqlList.add(sql);

                sql = String.format("SELECT '%s' as area, '統計表' as tableType, count(*) as rowCount from %s",
                                    supportedArea,
                                    indicatorDataSource.getStatsTableInfo().getName(supportedArea));
                sqlList.add(sql);
            }

            // When every area is suspended or none are supported, no query is run and the
            // indicator's list holds only placeholders or nothing.
            if (sqlList.size() > 0) {
                String unionAllSql = String.join(" UNION ALL ", sqlList);

                DWDataSetOperationOption option = new DWDataSetOperationOption();
                // Tenant handling and management fields are switched off so the raw table is
                // counted as a whole instead of through the per-tenant options.
                option.setTenantEnabled(false);
                option.setManagementFieldEnabled(false);
                List<Map<String, Object>> realQueryResult = this.dao.select(option, unionAllSql);
                indicatorQueryResult.addAll(realQueryResult);

                for (Map<String, Object> row : realQueryResult) {
                    Map<String, Object> sortedRow = new LinkedHashMap<>();
                    sortedRow.put("indicatorId", indicator.getId());
                    sortedRow.put("area", row.get("area"));
                    sortedRow.put("tableType", row.get("tableType"));
                    sortedRow.put("rowCount", row.get("rowCount"));
                    sortedList.add(sortedRow);
                }
            }

            result.put(indicator.getId(), indicatorQueryResult);
        }

        // The comparator casts rowCount to Long, so the DAO must return count(*) as a Long; any
        // other numeric type would throw ClassCastException during the sort.
        sortedList = sortedList.stream()
                .sorted(Comparator.comparing(o -> (Long) o.get("rowCount"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        result.put("overall", sortedList);

        return result;
    }

    /**
     * Same layout as queryRowCountStatus, but each row carries the earliest usage date of the
     * table and diffDays, the number of days from that date to now. "overall" is sorted by
     * diffDays, largest first, so the oldest retained data comes first.
     */
    private Object queryEarliestDateStatus(List<UsageIndicator> queryList) {
        String keyColumn = "diffDays";
        List<Map<String, Object>> sortedList = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        // "overall" is put first to fix its position in the LinkedHashMap. The later put with the
        // sorted list replaces the value but keeps that position.
        result.put("overall", sortedList);

        for (UsageIndicator indicator : queryList) {
            List<Map<String, Object>> indicatorQueryResult = new ArrayList<>();
            List<String> sqlList = new ArrayList<>();
            String sql;

            Set<String> supportedAreas = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
            for (String supportedArea : supportedAreas) {
                if (UsageDataUtils.isSuspend(indicator.getId(), supportedArea)) {
                    Map<String, Object> suspendInfo = new LinkedHashMap<>();
                    suspendInfo.put("area", supportedArea);
                    suspendInfo.put("rowCount", "suspended!");
                    indicatorQueryResult.add(suspendInfo);
                    continue;
                }

                DataSourceInfo indicatorDataSource = indicator.getDataSourceInfo();
                // These casts require every queried indicator to use the standard details and
                // stats table info types, since only they expose the date column names.
                StandardDetailsTableInfo standardDetailsTableInfo = (StandardDetailsTableInfo) indicatorDataSource.getDetailsTableInfo();
                StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo) indicatorDataSource.getStatsTableInfo();

                String usageDateTimeColumn = standardDetailsTableInfo.getUsageDateTimeColumnName();
                // Each SELECT sorts by the date column ascending and keeps one row, which gives
                // the earliest record. The parentheses let every branch keep its own ORDER BY and
                // LIMIT inside the UNION ALL.
                sql = String.format("(SELECT '%s' as area, '明細表' as tableType, %s as earliestDate, datediff(now(), %s) as diffDays from %s ORDER BY %s ASC LIMIT 1)",
                        supportedArea,
                        usageDateTimeColumn,
                        usageDateTimeColumn,
                        standardDetailsTableInfo.getName(supportedArea),
                        usageDateTimeColumn);
                sqlList.add(sql);

                String usageDateColumn = standardStatsTableInfo.getUsageDateColumnName();
                sql = String.format("(SELECT '%s' as area, '統計表'as tableType, %s as earliestDate, datediff(now(), %s) as diffDays from %s ORDER BY %s ASC LIMIT 1)",
                        supportedArea,
                        usageDateColumn,
                        usageDateColumn,
                        standardStatsTableInfo.getName(supportedArea),
                        usageDateColumn);
                sqlList.add(sql);
            }

            if (sqlList.size() > 0) {
                String unionAllSql = String.join(" UNION ALL ", sqlList);

                DWDataSetOperationOption option = new DWDataSetOperationOption();
                option.setTenantEnabled(false);
                option.setManagementFieldEnabled(false);
                List<Map<String, Object>> realQueryResult = this.dao.select(option, unionAllSql);
                indicatorQueryResult.addAll(realQueryResult);

                for (Map<String, Object> row : realQueryResult) {
                    Map<String, Object> sortedRow = new LinkedHashMap<>();
                    sortedRow.put("indicatorId", indicator.getId());
                    sortedRow.put("area", row.get("area"));
                    sortedRow.put("tableType", row.get("tableType"));
                    sortedRow.put("earliestDate", row.get("earliestDate"));
                    // A null diffDays becomes 99999, so those rows sort to the top of the
                    // descending list. A row with diffDays 3 and one with null would be ordered
                    // null (99999) first, then 3.
                    sortedRow.put(keyColumn, row.get(keyColumn) == null? 99999L : row.get(keyColumn));

                    // Integer values are widened to Long because the sort comparator below casts
                    // diffDays to Long.
                    if (sortedRow.get(keyColumn) instanceof Integer) {
                        sortedRow.put(keyColumn, (long) (int) sortedRow.get(keyColumn));
                    }

                    sortedList.add(sortedRow);
                }
            }

            result.put(indicator.getId(), indicatorQueryResult);
        }

        sortedList = sortedList.stream()
                .sorted(Comparator.comparing(o -> (Long) o.get(keyColumn), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        result.put("overall", sortedList);

        return result;
    }

    /**
     * Splits all indicators by whether they support any area in the given cloud, after
     * ValidationUtils.getCloud normalizes the name. Supported ones list their areas for that
     * cloud; unsupported ones list every area they support in any cloud.
     */
    @Override
    public DWServiceResult getCloudInfo(String cloud) {
        cloud = ValidationUtils.getCloud(cloud);

        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Map<String, Object>> matchedInfo = new LinkedHashMap<>();
        Map<String, Map<String, Object>> notSupportedInfo = new LinkedHashMap<>();
        result.put("matched info", matchedInfo);
        result.put("not supported info", notSupportedInfo);

        List<UsageIndicator> indicatorList = indicatorManager.getAll();
        for (UsageIndicator indicator : indicatorList) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", indicator.getName());

            Set<String> areaList = indicator.getSupportedArea(cloud);
            if (areaList.size() == 0) {
                info.put("supported cloud area", indicator.getAllSupportedArea());
                notSupportedInfo.put(indicator.getId(), info);
            }
            else {
                info.put("supported area", areaList);
                matchedInfo.put(indicator.getId(), info);
            }
        }

        return DWServiceResultBuilder.build(result);
    }

    /**
     * Action names are matched with equalsIgnoreCase throughout schedule, so the case used here
     * does not matter to callers.
     */
    private static String SCHEDULE_ACTION_CALCULATE = "Calculate";
    private static String SCHEDULE_ACTION_COLLECT = "Collect";
    private static String SCHEDULE_ACTION_SYNCHRONIZE = "synchronize";
    private static String SCHEDULE_ACTION_USAGE_AMOUNT_CHECKING = "usageAmountChecking";
    private static String SCHEDULE_ACTION_CLEAR = "Clear";

    /**
     * Registers calculate schedules for one indicator id, or for all indicators when id is "*".
     */
    @Override
    public DWServiceResult postCalculateJob(String id) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        return this.scheduleProcess(id, SCHEDULE_ACTION_CALCULATE, PREFIX_CALCULATOR, IStandardCalculatorJob.class.getSimpleName());
    }

    @Override
    public DWServiceResult postCollectJob(String id) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        return this.scheduleProcess(id, SCHEDULE_ACTION_COLLECT, PREFIX_COLLECTOR, IStandardCollectorJob.class.getSimpleName());
    }

    @Override
    public DWServiceResult postSyncDataJob(String id) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        return this.scheduleProcess(id, SCHEDULE_ACTION_SYNCHRONIZE, PREFIX_SYNC_DETAILS, IStandardDataSyncJob.class.getSimpleName());
    }

    @Override
    public DWServiceResult postClearJob(String id) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        return this.scheduleProcess(id, SCHEDULE_ACTION_CLEAR, PREFIX_CLEAR, IClearExpiredDataTask.class.getSimpleName());
    }

    /**
     * Schedules the usage-amount check for one area under the pseudo id "all", so no indicator
     * lookup and no storage days go into the job. Unlike the indicator jobs, exceptions from
     * scheduling are not caught here and propagate to the caller.
     */
    @Override
    public DWServiceResult postUsageAmountCheckingJob(String area, String time) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        area = ValidationUtils.getArea(area);

        // Without an explicit time, the time is read from a per-area property. For area "east",
        // capitalized by UsageCloud.capitalize, the key is "usageAmountCheckingTimeAreaEast", and
        // a missing property raises DWArgumentException.
        if (time == null || time.isEmpty()) {
            String timeConfigKey = String.format("usageAmountCheckingTimeArea%s", UsageCloud.capitalize(area));
            time = this.environment.getProperty(timeConfigKey);
            if (time == null) {
                throw new DWArgumentException("area", String.format("area config key(%s) is not exist!", timeConfigKey));
            }
        }

        // The id passed here is "all", so the resulting schedule id is "sch-chkua-<area>-all". The
        // legacy id "sch-chkua-all" is removed first.
        Map<String, Object> scheduleResult = this.schedule(area, time, INDICATOR_ID_ALL,
                                                           SCHEDULE_ACTION_USAGE_AMOUNT_CHECKING, PREFIX_CHECK_USAGE_AMOUNT,
                                                           IUsageAmountCheckingJob.class.getSimpleName());
        scheduleResult.put("scheduleTime", time);
        return DWServiceResultBuilder.build(scheduleResult);
    }

    /**
     * Builds a month report from dw_schedule_record: for each indicator, and separately for
     * calculate and collect jobs, the days in each supported area with no run record, plus any
     * runs whose status is error. The error runs of every indicator are moved into one "異常" map at
     * the top level, which is only added when at least one error exists.
     */
    @Override
    public DWServiceResult postAnomalyDetection(int year, int month) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        Map<String, Object> resultMap = new LinkedTreeMap<>();

        YearMonthTimePeriod timePeriod = new YearMonthTimePeriod();
        timePeriod.setYear(year);
        timePeriod.setMonth(month);

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT execute_id,schedule_id,execute_status,is_misfire, message ")
                .append("FROM dw_schedule_record WHERE ");
        // The month filter on execute_id comes from YearMonthTimePeriod as SQL text plus bound
        // parameters; only the parameters are bound, not the area or id values.
        DWSqlInfo timeSqlInfo = timePeriod.parseDateStringCondition("execute_id");
        sql.append(timeSqlInfo.getSql());

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> scheduleRecordList = this.dao.select(option, sql.toString(), timeSqlInfo.getParameters());

        // With the prefixes "cal" and "coll" these become "sch-cal-" and "sch-coll-". Records from
        // any other schedule, such as clear or sync, are skipped below.
        String calculatorScheduleIdPrefix = String.format(FORMAT_SCHEDULE_ACTION_PREFIX, PREFIX_CALCULATOR);
        String collectorScheduleIdPrefix = String.format(FORMAT_SCHEDULE_ACTION_PREFIX, PREFIX_COLLECTOR);

        Map<String, List<Map<String, Object>>> indicatorCalculatorRecordMap = new HashMap<>();
        Map<String, List<Map<String, Object>>> indicatorCollectorRecordMap = new HashMap<>();

        for (Map<String, Object> row : scheduleRecordList) {
            String scheduleId = (String) row.get("schedule_id");
            String indicatorId;
            Map<String, List<Map<String, Object>>> typeList;
            if (scheduleId.startsWith(calculatorScheduleIdPrefix)) {
                indicatorId = scheduleId.substring(calculatorScheduleIdPrefix.length());
                // Strips the area to leave the indicator id. "sch-cal-east-cpu" becomes "east-cpu"
                // and then "cpu". An old-style "sch-cal-cpu" becomes "cpu", and since indexOf
                // returns -1 there, the whole string is kept.
                indicatorId = indicatorId.substring(indicatorId.indexOf('-') + 1);
                typeList = indicatorCalculatorRecordMap;
            }
            else if (scheduleId.startsWith(collectorScheduleIdPrefix)) {
                indicatorId = scheduleId.substring(collectorScheduleIdPrefix.length());
                indicatorId = indicatorId.substring(indicatorId.indexOf('-') + 1);
                typeList = indicatorCollectorRecordMap;
            }
            else {
                continue;
            }

            // The indicator id is written back into the row map, so the error records in the
            // report carry it.
            row.put("indicatorId", indicatorId);

            typeList.computeIfAbsent(indicatorId, key -> new ArrayList<>()).add(row);
        }

        List<UsageIndicator> indicators = indicatorManager.getAll();
        Map<String, Object> errorInfo = new LinkedHashMap<>();
        for (UsageIndicator i : indicators) {
            Map<String, Object> report = new LinkedTreeMap<>();

            if (i.hasCalculateJob()) {
                Map<String, Object> indicatorReport = this.createAnomalyDetectionReport(i, calculatorScheduleIdPrefix, timePeriod,
                                                                              indicatorCalculatorRecordMap.get(i.getId()));
                // The error entry is removed from the per-indicator report and placed under a key
                // such as "cpu-計算", so the per-indicator part holds only areas and missing days.
                Object indicatorErrorInfo = indicatorReport.remove(COLUMN_DETECTION_ERROR);
                if (indicatorErrorInfo != null) {
                    errorInfo.put(String.format("%s-計算", i.getId()), indicatorErrorInfo);
                }
                report.put("計算", indicatorReport);
            }
            else {
                report.put("計算", "無");
            }

            if (i.hasAnyCollectJob()) {
                Map<String, Object> indicatorReport = this.createAnomalyDetectionReport(i, collectorScheduleIdPrefix, timePeriod,
                                                                            indicatorCollectorRecordMap.get(i.getId()));
                Object indicatorErrorInfo = indicatorReport.remove(COLUMN_DETECTION_ERROR);
                if (indicatorErrorInfo != null) {
                    errorInfo.put(String.format("%s-採集", i.getId()), indicatorErrorInfo);
                }
                report.put("採集", indicatorReport);
            }
            else {
                report.put("採集", "無");
            }

            resultMap.put(i.getId(), report);
        }

        if (errorInfo.size() > 0) {
            resultMap.put("異常", errorInfo);
        }

        return DWServiceResultBuilder.build(resultMap);
    }

    /**
     * Schedules the tenant-balance job under an id built from the last "_" segment of
     * frequencyType. For "frequency_month" that gives "sch-uptenbal-month" with run time
     * "03,00,00"; any other suffix runs at "02,00,00". frequencyType itself is also used as a
     * parameter key whose value is time. The area passed to resetScheduleNew is empty because this
     * job is not per area.
     */
    @Override
    public DWServiceResult postUpdateTenantBalanceJob(String frequencyType, String time) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        String suffix = frequencyType.split("_")[frequencyType.split("_").length - 1];
        String scheduleId = String.format(FORMAT_OLD_SCHEDULE_ID_PREFIX, PREFIX_UPDATE_TENANT_BALANCE, suffix);

        Map<String, Object> scheduleParameters = new HashMap<>();
        scheduleParameters.put("enable_status", "Y");
        scheduleParameters.put("schedule_id", scheduleId);
        scheduleParameters.put("schedule_name", scheduleId);
        scheduleParameters.put("module_name", "CloudResources");
        scheduleParameters.put("job_name", IUpdateTenantBalanceJob.class.getSimpleName());
        scheduleParameters.put("schedule_type", "2");
        scheduleParameters.put(frequencyType, time);
        String execTime = "month".equalsIgnoreCase(suffix) ? "03,00,00" : "02,00,00";
        scheduleParameters.put("time", execTime);
        scheduleParameters.put("is_misfire", "false");

        Object result = this.resetScheduleNew("", scheduleId, scheduleParameters);

        Map<String, Object> resultInfo = new LinkedHashMap<>();
        resultInfo.put("scheduleParameters", scheduleParameters);
        resultInfo.put("result", result);

        return DWServiceResultBuilder.build(resultInfo);
    }

    /**
     * Returns "supported areas", "not exist days" (per area, yyyyMMdd strings with no run) and,
     * only when errors exist, COLUMN_DETECTION_ERROR, which maps each area to its error records.
     * recordList holds only this indicator's records of one job type.
     */
    private Map<String, Object> createAnomalyDetectionReport(UsageIndicator indicator, String actionPrefix,
                                                             YearMonthTimePeriod timePeriod,
                                                             List<Map<String, Object>> recordList) {
        Map<String, Set<String>> areaExistDays = new LinkedHashMap<>();
        Map<String, Set<String>> areaNotExistDays = new LinkedHashMap<>();
        Map<String, List<Object>> areaErrorMap = new LinkedHashMap<>();
        Map<String, Object> report = new LinkedHashMap<>();

        Set<String> supportedAreas = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
        report.put("supported areas", supportedAreas);

        // With no records at all, every supported area starts with an empty set, so every checked
        // day is reported as missing.
        if (recordList == null) {
            for (String supportedArea : supportedAreas) {
                areaExistDays.put(supportedArea, Collections.emptySet());
            }
        }
        else {
            for (Map<String, Object> record : recordList) {
                // The first eight characters of execute_id are taken as the run day. This only
                // matches the dates generated below if execute_id starts with yyyyMMdd.
                String existedDay = ((String) record.get("execute_id")).substring(0, 8);

                String scheduleId = (String) record.get("schedule_id");
                // replaceFirst treats the prefix as a regex, which works because it holds only
                // letters and dashes. "sch-cal-east-cpu" becomes "east-cpu" and then "east" before
                // normalization by ValidationUtils.getArea.
                String area = scheduleId.replaceFirst(actionPrefix, "");
                area = area.replaceFirst("-" + indicator.getId(), "");
                area = ValidationUtils.getArea(area);

                // Runs in areas that are no longer supported do not count as existing days, but
                // their error runs are still collected below.
                if (supportedAreas.contains(area)) {
                    areaExistDays.computeIfAbsent(area, key -> new LinkedHashSet<>()).add(existedDay);
                }

                if ("error".equalsIgnoreCase((String) record.get("execute_status"))) {
                    areaErrorMap.computeIfAbsent(area, key -> new ArrayList<>()).add(record);
                }
            }
        }

        int year = timePeriod.getYear();
        int month = timePeriod.getMonth();
        // For the current month, only days up to yesterday are checked, since today's run may not
        // have happened yet. On the 15th that is days 1 to 14, and on the 1st no day is checked at
        // all.
        int lastDay = timePeriod.isNowInTheSameMonth()? Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1 :
                                                        timePeriod.getMaxDayOfMonth();

        for (int i = 1; i <= lastDay; i++) {
            // Builds yyyyMMdd, for example year 2023, month 4, day 7 gives "20230407", to compare
            // against the run-day strings collected above.
            String dateString = String.format("%s%02d%02d", year, month, i);
            for (String area : supportedAreas) {
                // computeIfAbsent gives areas without any record an empty set, so all their days
                // count as missing.
                if (!areaExistDays.computeIfAbsent(area, key -> new LinkedHashSet<>()).contains(dateString)) {
                    areaNotExistDays.computeIfAbsent(area, key -> new LinkedHashSet<>()).add(dateString);
                }
            }
        }

        report.put("not exist days", areaNotExistDays);
        if (areaErrorMap != null && areaErrorMap.size() > 0) {
            report.put(COLUMN_DETECTION_ERROR, areaErrorMap);
        }

        return report;
    }

    /**
     * Removes the schedule only if the schedule service reports it exists. The group name is
     * switched to "DWSys" for the calls and restored in finally, even when a call throws.
     */
    private void removeSchedule(String scheduleId) throws Exception {
        String currentGroup = DWServiceContext.getContext().getGroupName();
        try {
            DWServiceContext.getContext().setGroupName("DWSys");

            Object result = this.scheduleService.getScheduleInfo(scheduleId);
            if (result != null) {
                this.scheduleService.removeSchedule(Collections.singletonList(scheduleId));
            }
        }
        finally {
            DWServiceContext.getContext().setGroupName(currentGroup);
        }
    }

    /**
     * Resolves "*" to every indicator, or otherwise to the single indicator with the given id,
     * then hands them to the list overload of schedule, whose map becomes the response.
     */
    private DWServiceResult scheduleProcess(String id, String action, String schedulePrefix, String jobName) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        this.attachCurrentCloudInfo(result);

        List<UsageIndicator> indicators;
        if ("*".equalsIgnoreCase(id)) {
            indicators = this.indicatorManager.getAll();
        }
        else {
            UsageIndicator indicator = this.indicatorManager.get(id);
            indicators = Collections.singletonList(indicator);
        }

        result = this.schedule(indicators, action, schedulePrefix, jobName);
        return DWServiceResultBuilder.build(result);
    }

    /**
     * For each indicator, registers one schedule per area in the time map chosen by the action.
     * The result has three keys: indicators with no schedulable area, a per-indicator map of area
     * outcomes that includes skip messages, and a per-indicator map of area failures. An action
     * other than calculate, collect, synchronize or clear throws IllegalArgumentException before
     * anything is scheduled.
     */
    private Map<String, Object> schedule(List<UsageIndicator> scheduleList, String action, String schedulePrefix, String jobName) {
        Map<String, Object> result = new LinkedHashMap<>();

        List<String> noAnyAreaScheduleJobList = new ArrayList<>();
        result.put("No " + action + " Job List", noAnyAreaScheduleJobList);

        Map<String, Map<String, Object>> successMap = new LinkedTreeMap<>();
        Map<String, Map<String, Object>> errorMap = new LinkedTreeMap<>();
        result.put("success info", successMap);
        result.put("error info", errorMap);

        for (UsageIndicator indicator : scheduleList) {
            LinkedHashMap<String, Object> indicatorSuccessMap = new LinkedHashMap<>();
            LinkedHashMap<String, Object> indicatorFailedMap = new LinkedHashMap<>();

            Map<String, String> areaScheduleTimeMap;

            if (SCHEDULE_ACTION_CALCULATE.equalsIgnoreCase(action)) {
                areaScheduleTimeMap = UsageDataUtils.getCalculateScheduleTime(indicator);
            }
            else if (SCHEDULE_ACTION_COLLECT.equalsIgnoreCase(action) ||
                     SCHEDULE_ACTION_SYNCHRONIZE.equalsIgnoreCase(action)) {
                // Synchronize reuses the collect time map, so sync jobs run at the same per-area
                // times as collection.
                areaScheduleTimeMap = UsageDataUtils.getCollectScheduleTime(indicator);
            }
            else if (SCHEDULE_ACTION_CLEAR.equalsIgnoreCase(action)) {
                areaScheduleTimeMap = UsageDataUtils.getClearScheduleTime(indicator);
            }
            else {
                throw new IllegalArgumentException("Not support this action: " + action);
            }

            if (areaScheduleTimeMap.size() == 0) {
                noAnyAreaScheduleJobList.add(indicator.getId());
                continue;
            }

            // A sync request for an indicator with no sync configuration in any area is listed
            // like one with no times, before any area is examined.
            if (SCHEDULE_ACTION_SYNCHRONIZE.equalsIgnoreCase(action) && !indicator.hasAnySyncDataJob()) {
                noAnyAreaScheduleJobList.add(indicator.getId());
                continue;
            }

            for (Map.Entry<String, String> areaInfo : areaScheduleTimeMap.entrySet()) {
                String area = areaInfo.getKey();
                String time = areaInfo.getValue();

                // Suspended areas, and below, areas missing a details query URL or sync
                // configuration, are recorded in the success map with a message instead of being
                // scheduled.
                if (UsageDataUtils.isSuspend(indicator.getId(), area)) {
                    indicatorSuccessMap.put(area, "suspended!");
                    continue;
                }

                if (SCHEDULE_ACTION_COLLECT.equalsIgnoreCase(action)) {
                    String detailsQueryUrl = indicator.getDataSourceInfo()
                            .getCollectionInfo()
                            .getDetailsQueryUrl(area);
                    if (detailsQueryUrl == null || detailsQueryUrl.trim().isEmpty()) {
                        indicatorSuccessMap.put(area, "detail query url is null or empty!");
                        continue;
                    }
                }
                else if (SCHEDULE_ACTION_SYNCHRONIZE.equalsIgnoreCase(action) &&
                         !indicator.hasSyncDataJob(area)) {
                    indicatorSuccessMap.put(area, "detail sync configuration is not exist!");
                    continue;
                }

                // Exceptions are caught per area and turned into a standard 500 error map, so one
                // failing area does not stop the remaining areas or indicators.
                try {
                    indicatorSuccessMap.put(area, this.schedule(area, time, indicator.getId(), action, schedulePrefix, jobName));
                }
                catch (Exception e) {
                    Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(HttpStatus.INTERNAL_SERVER_ERROR, e, -1);
                    indicatorFailedMap.put(area, standardErrorResult);
                }
            }

            // An indicator appears in the success map, the error map, or both, only when it has at
            // least one area entry there.
            if (indicatorSuccessMap.size() > 0) {
                successMap.put(indicator.getId(), indicatorSuccessMap);
            }
            if (indicatorFailedMap.size() > 0) {
                errorMap.put(indicator.getId(), indicatorFailedMap);
            }
        }

        return result;
    }

    /**
     * Registers one schedule for one area. For a real indicator id it checks that the indicator
     * exists, that a calculate request has a calculate job, and it passes the indicator's detail
     * storage days to the job. For the pseudo id "all" those checks and the storage days are
     * skipped.
     */
    private Map<String, Object> schedule(String area, String time,
                                         String id, String action, String schedulePrefix, String jobName) throws Exception {
        Integer storageDays = null;
        if (!INDICATOR_ID_ALL.equals(id)) {
            UsageIndicator indicator = this.indicatorManager.get(id);
            if (indicator == null) {
                throw new DWRuntimeException(String.format("Indicator(id=%s) not found!", id));
            }
            else if (SCHEDULE_ACTION_CALCULATE.equalsIgnoreCase(action) && !indicator.hasCalculateJob()) {
                throw new DWRuntimeException(String.format("Indicator(id=%s) not assign schedule [%s] time!", id, action));
            }
            storageDays = indicator.getDetailDataStorageDays();
        }

        // Removes the legacy schedule with no area in its id before adding the per-area one. With
        // prefix "cal", area "east" and id "cpu", "sch-cal-cpu" is removed and "sch-cal-east-cpu"
        // is created.
        String oldScheduleId = String.format(FORMAT_OLD_SCHEDULE_ID_PREFIX, schedulePrefix, id);
        this.removeSchedule(oldScheduleId);

        String scheduleId = String.format(FORMAT_SCHEDULE_ID_PREFIX, schedulePrefix, area, id);

        Map<String, Object> scheduleParameters = new HashMap<>();
        scheduleParameters.put("enable_status", "Y");
        scheduleParameters.put("schedule_id", scheduleId);
        scheduleParameters.put("schedule_name", scheduleId);
        scheduleParameters.put("module_name", "CloudResources");
        scheduleParameters.put("job_name", jobName);
        scheduleParameters.put("schedule_type", "2");
        scheduleParameters.put("time", time);
        scheduleParameters.put("is_misfire", "false");

        // The job receives the indicator id and area through schedule_param. storageDays is only
        // added when an indicator was looked up.
        Map<String, Object> jobParameter = new HashMap<>();
        jobParameter.put("indicatorId", id);
        jobParameter.put("area", area);
        if (storageDays != null) {
            jobParameter.put("storageDays", storageDays);
        }
        scheduleParameters.put("schedule_param", jobParameter);

        Object result = this.resetScheduleNew(area, scheduleId, scheduleParameters);

        Map<String, Object> resultInfo = new LinkedHashMap<>();
        resultInfo.put("indicatorId", id);
        resultInfo.put("scheduleParameters", scheduleParameters);
        resultInfo.put("result", result);

        return resultInfo;
    }

    /**
     * Replaces a schedule by removing any schedule with the same id and then adding it. The nested
     * removeSchedule saves and restores "DWSys" itself, so the group is still "DWSys" when
     * addSchedule runs, and the caller's group is restored in finally.
     */
    private Object resetScheduleNew(String area, String scheduleId, Map<String, Object> scheduleParameters) throws Exception {
        String currentGroup = DWServiceContext.getContext().getGroupName();
        try {
            DWServiceContext.getContext().setGroupName("DWSys"); //啟動dwsys環境

            this.removeSchedule(scheduleId);
            return this.scheduleService.addSchedule(scheduleParameters);
        } finally {
            DWServiceContext.getContext().setGroupName(currentGroup); //還原環境
        }
    }

    /**
     * Adds the current cloud name under "current cloud" to the given map.
     */
    private void attachCurrentCloudInfo(Map<String, Object> result) {
        result.put("current cloud", UsageDataUtils.getCurrentCloud());
    }
}
