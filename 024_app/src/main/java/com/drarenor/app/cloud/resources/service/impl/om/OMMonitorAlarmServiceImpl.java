/*
 * Checks each ISV's monthly usage of every indicator that is valid in an area against its quota
 * row in crusc_om_isv_quota, then sends alarms and records an alarm flag when a limit is crossed.
 * postUsageAmountCheck loads the quota rows for the year, month and area and groups them by
 * indicator. For each indicator it fetches per-tenant usage through queryYearMonthUsageAmount,
 * which also merges today's figures when the month is the current one. Each tenant then goes
 * through checkIsvUsageAmount, which computes the usage percentage, asks checkAlarm which flag
 * applies, notifies the indicator administrator and the ISV, and stores the flag through
 * updateAlarmFlag. Results and per-indicator timings are collected in one ordered map that is
 * returned to the caller.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.DWAlarmNotifier;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.IndicatorUsageAmountAlarmInfo;
import com.drarenor.app.cloud.resources.component.TenantInfo;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.om.IOMMonitorAlarmService;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountCheckParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriodUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.http.client.DWHttpClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "OMMonitorAlarmServiceImpl")
public class OMMonitorAlarmServiceImpl implements IOMMonitorAlarmService {

    private static Log log = LogFactory.getLog(OMMonitorAlarmServiceImpl.class);

    /**
     * Key in the result map for the timing sub-map, which holds one entry per indicator plus
     * "overall", all in milliseconds.
     */
    public static final String DATA_KEY_CHECKING_TIME = "checkingTime(ms)";
    /**
     * Stored alarmFlag once usage reaches 100% of the quota; when a row already holds it,
     * checkAlarm returns no further flag for that row.
     */
    public static final String ALARM_PERCENT = "percent";
    /**
     * Stored alarmFlag once usage reaches the indicator's alarm percentage; it is set only when no
     * flag is stored, and it can still be replaced by percent later.
     */
    public static final String ALARM_THRESHOLD = "threshold";

    @Autowired
    private DWDao dao;

    @Autowired
    private DWHttpClient httpClient;

    @Autowired
    private UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent;
    @Autowired
    private DWAlarmNotifier alarmNotifier;
    @Autowired
    private OMScheduleServiceImpl omScheduleService;

    @Autowired
    private UsageIndicatorManager indicatorManager;
    /**
     * 檢查指定年月、區域下各 ISV 的指標用量是否超出額度，超出時發送告警並更新 crusc_om_isv_quota 的 alarmFlag。
     *
     * @param checkParams
     * @return
     * @throws Exception
     */
    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> postUsageAmountCheck(ISVUsageAmountCheckParams checkParams) throws Exception {

        System.out.println("OMMonitorAlarmServiceImpl.postUsageAmountCheck, log class = " + log.getClass().getName());
        
        log.info(String.format("postUsageAmountCheck begin(year=%s, month=%s, area=%s)...",
                checkParams.getYear(), checkParams.getMonth(), checkParams.getArea()));
        // Insertion-ordered, so the result lists params, then timings, then one
        // IndicatorUsageAmountCheckResult per indicator id in processing order.
        Map<String, Object> checkResult = new LinkedHashMap<>();

        checkResult.put("params", checkParams);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // 确定当前年月
        String currentYearMonth = sdf.format(new Date());
        // Zero-pads the month so the string compares with the yyyyMM value above; when the two
        // match, queryYearMonthUsageAmount also adds today's usage.
        String queryYearMonth = String.format("%04d%02d",checkParams.getYear(), checkParams.getMonth());
        boolean queryTodayUsageAmount =  currentYearMonth.equalsIgnoreCase(queryYearMonth);
        // 1. 取得該區域有效的 indicator
        IndicatorUsageAmountCheckResult indicatorCheckResult = null;

        // Ids of the indicators valid in the area, collected for the case-insensitive filter on
        // the quota rows.
        LinkedHashSet<String> areaValidIndicatorIdList = UsageDataUtils.getValidUsageIndicators(null, checkParams.getArea())
                .stream()
                .map(usageIndicator -> usageIndicator.getId())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 2. 比對資料庫並處理：loop 資源雲取得每個 ISV -> 取得該 ISV area + indicator により構成 quota, usage 的狀況
        String sql = "SELECT id, isv, indicatorId, area, (primaryQuota + extraQuota) as totalQuota, alarmFlag FROM crusc_om_isv_quota WHERE YEAR=? AND MONTH=? AND area=?";
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Tenant filtering is off, so the query returns quota rows for every ISV; totalQuota is
        // computed in SQL as primary plus extra quota.
        List<Map<String, Object>> isvQuotaList = dao.select(option, sql,
                checkParams.getYear(),
                checkParams.getMonth(),
                checkParams.getArea());

        // 依 indicator 整理 ISV Quota 作後續 ISV loop 調用資源 API 接下來逐一比對使用 inmemory map (quota limits)
        Map<String, List<Map<String, Object>>> indicatorGroupIsvQuotaMap = isvQuotaList
                .stream()
                .filter(row -> areaValidIndicatorIdList.stream().anyMatch(id -> id.equalsIgnoreCase((String)row.get("indicatorId"))))
                .collect(Collectors.groupingBy(item -> (String) item.get("indicatorId")));

        Map<String,Object> indicatorCheckingTimeMap = new LinkedHashMap<>();
        // A placeholder is put first so that "overall" stays the first key of the
        // insertion-ordered map; it is overwritten with the total time after the loop.
        indicatorCheckingTimeMap.put("overall", 0);
        checkResult.put(DATA_KEY_CHECKING_TIME, indicatorCheckingTimeMap);

        // Only indicators that have at least one quota row matching a valid area indicator
        // (ignoring case) are visited, so an indicator with usage but no quota row for this month
        // is never checked.
        for(Map.Entry<String, List<Map<String, Object>>> isvIndicatorQuotaInfo : indicatorGroupIsvQuotaMap.entrySet()) {
            // The key is the indicatorId exactly as stored in the quota row.
            UsageIndicator indicator = indicatorManager.get(isvIndicatorQuotaInfo.getKey());

            indicatorCheckResult = new IndicatorUsageAmountCheckResult();

            // An indicator with no alarm percentage of its own uses 100, so its threshold and
            // percent cases start at the same usage.
            indicatorCheckResult.alarmPercentage = (indicator.getAlarmPercentage()==null) ? 100 : indicator.getAlarmPercentage();

            indicatorCheckResult.indicatorId = isvIndicatorQuotaInfo.getKey();
            indicatorCheckResult.year = checkParams.getYear();
            indicatorCheckResult.month = checkParams.getMonth();
            indicatorCheckResult.cloud = UsageDataUtils.getCurrentCloud();
            indicatorCheckResult.area = checkParams.getArea();

            checkResult.put(indicatorCheckResult.indicatorId, indicatorCheckResult);

            indicatorCheckResult.startWatch();
            log.info(String.format("postUsageAmountCheck check indicator(id=%s) begin...", isvIndicatorQuotaInfo.getKey()));

            // Each returned row is one tenant, carrying a tenantId and a usageAmount, possibly
            // with an oldUsageAmount.
            List<Map<String,Object>> isvUsageYearMonthAmountList = queryYearMonthUsageAmount(checkParams.getYear(),
                    checkParams.getMonth(),
                    checkParams.getArea(),
                    indicator.getId(),
                    queryTodayUsageAmount);

            for(Map<String, Object> isvUsageAmountInfo : isvUsageYearMonthAmountList) {

                String currentIsv = (String) isvUsageAmountInfo.get("tenantId");

                if(currentIsv == null) {
                    //如果查不到ISV号，直接跳过略往下个执行不报错。
                    continue;
                }

                // Every ISV with usage is listed, including those skipped later for lacking a
                // quota row, failing checkIsv or having a zero quota.
                indicatorCheckResult.isvList.add(currentIsv);

                // The quota row is the first row of this indicator whose isv equals the tenant id
                // ignoring case; it is null when there is none, and checkIsvUsageAmount then
                // returns at once.
                checkIsvUsageAmount(indicator,
                        indicatorCheckResult,
                        checkParams,
                        currentIsv,
                        isvUsageAmountInfo,
                        isvIndicatorQuotaInfo.getValue()
                                .stream()
                                .filter(isvQuotaInfo -> currentIsv.equalsIgnoreCase((String)isvQuotaInfo.get("isv")))
                                .findFirst()
                                .orElse(null));
            }

            indicatorCheckResult.stopWatch();
            indicatorCheckingTimeMap.put(isvIndicatorQuotaInfo.getKey(), indicatorCheckResult.spendingTime);

            log.info(String.format("postUsageAmountCheck check indicator(id=%s) end. spending time(ms)=%s",
                    isvIndicatorQuotaInfo.getKey(), indicatorCheckResult.spendingTime));
        }

        // stopWatch() only stops a running watch, so calling it again on the last indicator just
        // re-reads the time already recorded.
        if(indicatorCheckResult != null) {
            indicatorCheckResult.stopWatch();
        }

        stopWatch.stop();
        indicatorCheckingTimeMap.put("overall", stopWatch.getTime());
        log.info("postUsageAmountCheck end... spending time(ms)=" + stopWatch.getTime());

        // The result is always marked successful; notification failures are only logged and kept
        // in each alarm's result fields.
        DWBaseServiceResult<Boolean, Map<String, Object>> checkingResult = new DWBaseServiceResult(checkResult);
        checkingResult.setSuccess(true);

        return checkingResult;
    }

    /**
     * Per-indicator outcome placed in the result map: area context, the alarm percentage used,
     * every ISV seen, the alarms raised and the elapsed milliseconds.
     */
    public static class IndicatorUsageAmountCheckResult {
        private String cloud;
        private String area;
        private int year;
        private int month;
        private String indicatorId;
        private int alarmPercentage;
        private List<String> isvList = new ArrayList<>();
        private List<IndicatorUsageAmountAlarmInfo> alarmList = new ArrayList<>();
        private long spendingTime;
        /**
         * Marked transient so that serializers honouring the modifier leave the timer out;
         * spendingTime carries the value instead.
         */
        private transient StopWatch stopWatch = new StopWatch();

        private void startWatch() {
            stopWatch.start();
       }

        /**
         * Safe to call more than once: only a running watch is stopped, and spendingTime is
         * refreshed from the elapsed time on each call.
         */
        private long stopWatch() {
            if(stopWatch.isStarted()) {
                stopWatch.stop();
            }
            spendingTime = stopWatch.getTime();
            return spendingTime;
        }

        /**
         * Returns the alarm it appended so the caller can record notification outcomes on the same
         * object held in alarmList.
         */
        private IndicatorUsageAmountAlarmExInfo addAlarm(String isv, BigDecimal quota, BigDecimal usageAmount,BigDecimal usagePercentage) {

            IndicatorUsageAmountAlarmExInfo alarmInfo = new IndicatorUsageAmountAlarmExInfo();

            alarmInfo.setIsv(isv);
            alarmInfo.setQuota(quota);
            alarmInfo.setUsageAmount(usageAmount);
            alarmInfo.setUsagePercentage(usagePercentage);

            alarmList.add(alarmInfo);

            return alarmInfo;
        }
    }

    public static class IndicatorUsageAmountAlarmExInfo extends IndicatorUsageAmountAlarmInfo {
        /**
         * Both fields stay null until the matching notification has been attempted.
         */
        private Boolean alarmIndicatorAdminResult = null;
        private Boolean alarmConsumerISVResult = null;
    }

    /**
     * Fetches one indicator's usage over the whole year-month, grouped by tenant, in a single
     * page. With mergeTodayUsageAmount, today's rows are appended and summed per tenant: month 40
     * plus today 5 gives one row with usageAmount 45.
     */
    private List<Map<String,Object>> queryYearMonthUsageAmount(
            int year, int month,
            String area,
            String indicatorId,
            boolean mergeTodayUsageAmount) throws Exception {

        List<Map<String,Object>> isvUsageTodayAmountList = null;

        UsageStatsPageableQueryParams queryParams = new UsageStatsPageableQueryParams();
        queryParams.setPageSize(1);
        // A page size of Integer.MAX_VALUE brings every tenant row back in one page.
        queryParams.setPageSize(Integer.MAX_VALUE);

        queryParams.setArea(area);
        // Grouping by TenantId gives one row per tenant, each holding the tenantId key that the
        // callers read.
        queryParams.addGroupField(StatsColumnType.TenantId);

        //目标需要跟踪的项目參數須以額度儲存之 IndicatorId 建構成員一致
        LinkedHashSet<String> currentIndicatorQueryList = new LinkedHashSet<>();
        currentIndicatorQueryList.add(indicatorId);
        queryParams.setTargetIndicatorIdList(currentIndicatorQueryList);
        queryParams.setTimePeriod(TimePeriodUtils.createYearMonthTimePeriod(year, month));
        List<Map<String,Object>> isvUsageYearMonthAmountList =
                (List<Map<String, Object>>) usageStatsAllIndicatorQueryComponent.get(queryParams).getData();

        if(mergeTodayUsageAmount) {
            // The same parameters are reused; only the period changes to the current day.
            queryParams.setTimePeriod(DateTimePeriod.create(new Date()));
            isvUsageTodayAmountList =
                    (List<Map<String, Object>>) usageStatsAllIndicatorQueryComponent.get(queryParams).getData();

            isvUsageYearMonthAmountList.addAll(isvUsageTodayAmountList);

            // Rows without a tenantId are dropped here, and group order follows the HashMap used
            // by groupingBy, not the query order.
            Map<String, List<Map<String, Object>>> tenantGroup = isvUsageYearMonthAmountList.stream()
                    .filter(item -> item.get("tenantId") != null)
                    .collect(Collectors.groupingBy(item -> (String) item.get("tenantId")));

            // The list is cleared and refilled in place, so the list returned by the first query
            // ends up holding the merged rows.
            isvUsageYearMonthAmountList.clear();

            for(List<Map<String, Object>> tenantUsageAmountList : tenantGroup.values()) {
                // On each row oldUsageAmount is taken over usageAmount, as in checkIsvUsageAmount.
                BigDecimal totalUsageAmount = tenantUsageAmountList.stream()
                        .map(row -> (BigDecimal) (row.containsKey("oldUsageAmount") ? row.get("oldUsageAmount") : row.get("usageAmount")))
                        .reduce(BigDecimal::add)
                        .orElse(new BigDecimal(0))
                        ;

                // The first row is reused as the summary and keeps its other columns; removing
                // oldUsageAmount makes later reads use the summed usageAmount.
                Map<String, Object> summaryMap = tenantUsageAmountList.get(0);
                summaryMap.remove("oldUsageAmount");
                summaryMap.put("usageAmount", totalUsageAmount);

                isvUsageYearMonthAmountList.add(summaryMap);
            }
        }

        return isvUsageYearMonthAmountList;
    }

    /**
     * Returns without action for an ISV with no quota row, one that fails checkIsv, or one with a
     * zero quota. Otherwise it compares usage with the quota, and when checkAlarm returns a flag
     * it logs the alarm, records it and sends both notifications.
     */
    private void checkIsvUsageAmount(UsageIndicator indicator,
                                     IndicatorUsageAmountCheckResult checkResult,
                                     ISVUsageAmountCheckParams checkParams,
                                     String isv,
                                     Map<String, Object> isvUsageAmountInfo,
                                     Map<String, Object> isvQuotaInfo) throws Exception {


        if(isvQuotaInfo == null) {
            //如果查不到額度設定，則無需進行檢測
            return;
        }

        if(!checkIsv(isv)) {
            return;
        }


        BigDecimal currentIsvUsageAmount =  isvUsageAmountInfo.containsKey("oldUsageAmount") ?
                (BigDecimal)isvUsageAmountInfo.get("oldUsageAmount") : (BigDecimal)isvUsageAmountInfo.get("usageAmount");

        // Parsed from its string form so that whatever numeric type the DAO returns becomes a
        // BigDecimal.
        BigDecimal currentIsvQuota = new BigDecimal(isvQuotaInfo.get("totalQuota").toString());

        // A zero quota cannot give a percentage, so this ISV is not checked.
        if(currentIsvQuota.signum() == 0) {
            return;
        }

        // Truncates to 3 decimals before scaling. Example: 45/60 gives 0.750, which becomes
        // 75.000.
        BigDecimal usagePercentage = currentIsvUsageAmount.divide(currentIsvQuota,3, RoundingMode.DOWN).multiply(new BigDecimal(100));

        // Example: quota 60 and usage 50 give 0.833, which is 83.300; with an alarm percentage of
        // 80 that crosses the threshold.
        Integer alarmPercentage = checkResult.alarmPercentage;

        // A non-null result is the new alarmFlag value; null means no alarm is due for this row.
        String falg = checkAlarm(usagePercentage, alarmPercentage, currentIsvQuota, isvQuotaInfo);
        if(falg != null) {
            log.warn(String.format("ISV [%s] Cloud[%s] Area[%s] Indicator [%s] usage amount percentage [%s%%] is more than [%s%%]!",
                    isv,
                    checkResult.cloud,
                    checkResult.area,
                    indicator.getId(),
                    usagePercentage,
                    alarmPercentage));

            IndicatorUsageAmountAlarmExInfo alarmInfo = checkResult.addAlarm(isv, currentIsvQuota, currentIsvUsageAmount, usagePercentage);

            // The two notifications are attempted independently, so a failure of the first does
            // not stop the second.
            alarmInfo.alarmIndicatorAdminResult = alarmNotifier.alarmToIndicatorAdministrator(indicator, checkParams, alarmInfo);
            if (!alarmInfo.alarmIndicatorAdminResult) {
                log.error("checkIsvUsageAmount failed to alarm indicator administrator!");
            }

            alarmInfo.alarmConsumerISVResult = alarmNotifier.alarmToISV(indicator, checkParams, alarmInfo);
            if (!alarmInfo.alarmConsumerISVResult) {
                log.error("checkIsvUsageAmount failed to alarm consumer isv!");
            }

            // The flag is stored only if at least one notification succeeded; when both fail the
            // row keeps its old flag and the next run evaluates it again.
            if(alarmInfo.alarmIndicatorAdminResult || alarmInfo.alarmConsumerISVResult){
                updateAlarmFlag(falg, (Long)isvQuotaInfo.get("id"));
            }
        }
    }

    public void updateAlarmFlag(String falg, Long id) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Updates by primary id with tenant filtering off, the same way the quota rows were
        // selected.
        dao.update(option, "UPDATE crusc_om_isv_quota SET alarmFlag = ? WHERE id = ?", falg, id);
    }

    /**
     * Returns "percent" when usage reaches 100% and the stored flag is not percent; otherwise
     * "threshold" when usage reaches the alarm percentage (or the quota is negative) and no flag
     * is stored; otherwise null. Example with alarm 80: 85% and no flag gives threshold, 100% with
     * threshold stored gives percent, and 90% with threshold stored gives null.
     */
    public String checkAlarm(BigDecimal usagePercentage, Integer alarmPercentage, BigDecimal currentIsvQuota, Map<String, Object> isvQuotaInfo) {

        // A null or empty flag means no alarm has been recorded yet for this quota row.
        String alermFlag = (String) isvQuotaInfo.get("alarmFlag");
        boolean thresholdFlag = usagePercentage.compareTo(new BigDecimal(alarmPercentage)) >= 0 || currentIsvQuota.signum() < 0;
        boolean percentFlag = usagePercentage.compareTo(new BigDecimal(100)) >= 0;

        if(percentFlag && !ALARM_PERCENT.equalsIgnoreCase(alermFlag)) {
            return ALARM_PERCENT;
        }

        if(thresholdFlag && StringUtils.isEmpty(alermFlag)) {
            return ALARM_THRESHOLD;
        }

        return null;
    }

    public boolean checkIsv(String isv) {
        // The provider is looked up from the Spring context on each call rather than injected.
        ISVInfoProvider isvInfoProvider = SpringContextUtils.getContext().getBean(ISVInfoProvider.class);
        TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(isv);
        // The ISV passes only if the tenant info's own check accepts the literal "2".
        return tenantInfo.checkIsv("2");
    }


    @Override
    public Object putMonitorSchedule() throws Exception {
        return null;
    }
}
