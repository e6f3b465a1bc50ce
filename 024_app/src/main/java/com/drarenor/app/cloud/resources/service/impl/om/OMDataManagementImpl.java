/*
 * Deletes usage detail rows older than a cutoff, for each indicator and each area it supports, and
 * returns a summary map. The public entry points pick the indicators (all of them from the
 * manager, or one by id) and a cutoff, either now minus a number of days or an explicit date. All
 * of them end in the core method, which checks user authority, rejects cutoffs fewer than 7 days
 * back and deletes indicator by indicator. A private context object collects per-area results:
 * reset must be called for an indicator before its put calls, and complete folds in the last
 * indicator and builds the text report. DeleteExpiredDataInfo reads the resulting map back into
 * typed fields.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMDataManagement;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceResult;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service("OMDataManagementImpl")
public class OMDataManagementImpl implements IOMDataManagement {

    private static Log log = LogFactory.getLog(OMDataManagementImpl.class);

    @Autowired
    private UsageIndicatorManager manager;
    @Autowired
    private DWDao dao;

    /**
     * Default retention of 90 days, kept when the property is absent, still a placeholder or not a
     * valid integer.
     */
    private int dataStorageDays = 90;

    public OMDataManagementImpl(Environment environment) {
        // 设置缺省环境变量信息
        final String key = "dap.cloud-resource.usage.data-storage-days";
        String dataStorageDaysValue = environment.getProperty(key);
        log.info("OMDataManagementImpl >>> data storage days parameter = " + dataStorageDaysValue);

        try {
            // A value equal to "@key@" is treated as an unfilled placeholder, so the default
            // stays. A non-numeric value makes parseInt throw, which the catch logs, and the
            // default is kept.
            if (dataStorageDaysValue != null && !dataStorageDaysValue.equalsIgnoreCase("@" + key + "@")) {
                this.dataStorageDays = Integer.parseInt(dataStorageDaysValue);
            }
        } catch (Exception ex) {
            log.warn("OMDataManagementImpl >>> data storage days parameter convert to int failed!", ex);
        }
        log.info("OMDataManagementImpl >>> final data storage days = " + this.dataStorageDays);
    }

    @Override
    public int getStorageDays() {
        return this.dataStorageDays;
    }

    @Override
    public DWServiceResult clearExpiredData() throws Exception {
        // Runs the cleanup over every indicator the manager returns, using the configured
        // retention.
        return clearExpiredDataCore(manager.getAll(), dataStorageDays);
    }


    @Override
    public DWServiceResult clearExpiredData(String indicatorId) throws Exception {
        return clearExpiredData(indicatorId, dataStorageDays);
    }

    @Override
    public DWServiceResult clearExpiredData(String indicatorId, Integer storageDays) throws Exception {
        List<UsageIndicator> indicatorList = Collections.singletonList(manager.get(indicatorId));
        return clearExpiredDataCore(indicatorList, storageDays);
    }

    private DWServiceResult clearExpiredDataCore(List<UsageIndicator> indicatorList, Integer storageDays) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // Subtracts storageDays from the current time and keeps the time of day. For example, 30
        // gives the instant exactly 30 days ago, which becomes the cutoff.
        calendar.add(Calendar.DATE, storageDays * -1);
        DateTimePeriod expiredBeforeDate = DateTimePeriod.create(calendar.getTime());

        return clearExpiredDataCore(indicatorList, expiredBeforeDate);
    }

    private DWServiceResult clearExpiredDataCore(List<UsageIndicator> indicatorList, DateTimePeriod expiredBeforeDate) throws Exception {

        // #region [ check security first ]
        // 权限检查
        AuthorizationUtils.checkDrarenorUserAuthority();
        // #endregion

        LocalDate start = LocalDate.now();
        // Converts the cutoff to a local date in the system zone, so days counts whole calendar
        // days from the cutoff to today. A cutoff 5 days back gives 5 and is rejected, and a
        // cutoff in the future gives a negative count and is rejected too.
        LocalDate end = expiredBeforeDate.getStartTime()
                .toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long days = end.until(start, ChronoUnit.DAYS);
        if (days < 7) {
            throw new IllegalArgumentException(String.format("Storage days(value=%s) cannot be smaller than 7!", days));
        }

        log.info("OMDataManagementImpl.clearExpiredData starting...");
        log.info(String.format(">>>> OMDataManagementImpl.clearExpiredData delete stats data before %s", expiredBeforeDate.getDate()));

        // 删除过期数据记录
        Map<String, Object> result = new LinkedHashMap<>();
        // 初始化
        result.put(DeleteExpiredDataInfo.KEY_TOTAL_DURATION, 0);
        // The total and report keys are put first so the LinkedHashMap lists them before the
        // per-indicator entries. Their values are overwritten once the loop ends.
        result.put(DeleteExpiredDataInfo.KEY_TOTAL_EFFECT_ROWS, 0);
        result.put(DeleteExpiredDataInfo.KEY_REPORT, null);

        DeleteExpiredDataContext context = new DeleteExpiredDataContext((int)days, expiredBeforeDate.getDate());

        for (UsageIndicator indicator : indicatorList) {
            // Each indicator's row count is stored under its id, so a repeated id overwrites the
            // earlier entry in the map.
            int effectRows = deleteData(context, indicator, expiredBeforeDate);

            // 统计信息汇总
            result.put(indicator.getId(), effectRows);
        }

        // complete must run before the totals are read, because the context adds an indicator's
        // sections into the totals only on the next reset.
        String report = context.complete();

        result.put(DeleteExpiredDataInfo.KEY_TOTAL_DURATION, context.getDuration());
        result.put(DeleteExpiredDataInfo.KEY_TOTAL_EFFECT_ROWS, context.getEffectRows());
        result.put(DeleteExpiredDataInfo.KEY_REPORT, report);

        log.info(String.format("OMDataManagementImpl.clearExpiredData completed! totalDuration(ms)=%s, effectRows=%s", context.getDuration(), context.getEffectRows()));
        return DWServiceResultBuilder.build(result);
    }

    @Override
    public DWServiceResult clearDataBeforeExpiredDate(String indicatorId, Date expiredDate) throws Exception {
        // An explicit cutoff date skips the storage-days arithmetic but is still subject to the
        // 7-day check in the core method.
        DateTimePeriod timePeriod = DateTimePeriod.create(expiredDate);
        List<UsageIndicator> indicatorList = Collections.singletonList(manager.get(indicatorId));
        return clearExpiredDataCore(indicatorList, timePeriod);
    }

    /**
     * 删除单项记录
     *
     * @param indicator 记录项目
     * @return 影响行数
     */
    private int deleteData(DeleteExpiredDataContext context, UsageIndicator indicator, DateTimePeriod beforeDateTime) {
        // Starts a fresh section list for this indicator and folds the previous indicator's
        // sections into the running totals.
        context.reset(indicator);
        // 获得有效的area集合
        Set<String> areas = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());
        // An indicator with no areas for the current cloud gets one error section named "none" and
        // counts 0 rows.
        if (areas.size() == 0) {
            context.put("none", "not support in " + UsageDataUtils.getCurrentCloud());
            return 0;
        }

        // A failing area is logged and skipped, and the loop goes on. That area adds no section,
        // so it is absent from the report and adds nothing to the counts.
        for (String area : areas) {
            try {
                deleteData(context, indicator, area, beforeDateTime);
            } catch (Exception ex) {
                log.error(String.format("delete indicator=%s, area=%s details data failed!", indicator.getId(), area), ex);
            }
        }

        // Sums the rows of only this indicator's sections. Error sections add 0.
        return context.getCurrentIndicatorEffectRows();
    }

    /**
     * @return 影响记录总数
     */
    public int deleteData(DeleteExpiredDataContext context, UsageIndicator indicator, String area, DateTimePeriod beforeDateTime) {

        long startTime = System.currentTimeMillis();

        // A suspended indicator and area pair records an error section and deletes nothing.
        if (UsageDataUtils.isSuspend(indicator.getId(), area)) {
            context.put(area, "suspended!");
            return 0;
        }

        log.info(String.format(">>>>> ready to delete indicator=%s, area=%s details data...", indicator.getId(), area));

        DataSourceInfo dataSourceInfo = indicator.getDataSourceInfo();
        StandardDetailsTableInfo standardDetailsTableInfo = (StandardDetailsTableInfo) dataSourceInfo.getDetailsTableInfo();
        // 根据area获得正确的表名
        String detailsTableName = dataSourceInfo.getDetailsTableInfo().getName(area);
        // 重置时间字段名
        String usageDateTimeColumn = "";
        // When the details table has a usage date column, the comparison uses the stats table's
        // date column name. Otherwise it uses the details table's own datetime column.
        if (standardDetailsTableInfo.hasUsageDateColumn()) {
            // 如果用日期, 使用统计表的
            usageDateTimeColumn = ((StandardStatsTableInfo) dataSourceInfo.getStatsTableInfo()).getUsageDateColumnName();
        } else {
            // 不用日期, 则根据自身的时间列名
            usageDateTimeColumn = standardDetailsTableInfo.getUsageDateTimeColumnName();
        }
        // The table and column names are formatted into the SQL text, and only the cutoff is bound
        // as a parameter. Strict less-than keeps rows stamped exactly at the cutoff.
        String sql = String.format("DELETE FROM %s WHERE %s < ?", detailsTableName, usageDateTimeColumn);

        List<Object> parameters = new ArrayList<>();
        parameters.add(beforeDateTime.getDate());

        log.info(String.format(">>>>> sql=%s, parameters=%s", sql, parameters));

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant and management-field handling are turned off for this raw statement, so it runs
        // as written against every row older than the cutoff.
        option.setTenantEnabled(false);
        option.setManagementFieldEnabled(false);

        // 执行 SQL 直接更新数据
        int effectRows = dao.update(option, sql, parameters.toArray());

        long endTime = System.currentTimeMillis();
        // The duration covers only this area's statement building and execution, not the
        // suspension check that can return early.
        long duration = endTime - startTime;

        log.info(String.format(">>>>> duration(ms)=%s, effectRows=%s", duration, effectRows));
        context.put(area, duration, effectRows);

        return effectRows;
    }

    /**
     * Turns the map built by the core method back into typed duration, row count and report
     * values.
     */
    public static class DeleteExpiredDataInfo
    {

        public final static String KEY_TOTAL_DURATION = "duration(ms)";
        public final static String KEY_TOTAL_EFFECT_ROWS = "effectRows";
        public final static String KEY_REPORT = "report";

        private long duration = 0L;
        private int effectRows = 0;
        private String report;


        public static DeleteExpiredDataInfo create(Object result) {
            DeleteExpiredDataInfo info = new DeleteExpiredDataInfo();
            if (result instanceof Map) {
                Map resultMap = (Map)result;
                Object durationValue = resultMap.get(KEY_TOTAL_DURATION);
                Object effectRowsValue = resultMap.get(KEY_TOTAL_EFFECT_ROWS);

                // Only a Long duration and an Integer row count are accepted, and any other value
                // leaves the default of 0. The core method stores the context's long and int
                // values, so they match here.
                if (durationValue instanceof Long) {
                    info.duration = (long)durationValue;
                }
                if (effectRowsValue instanceof Integer) {
                    info.effectRows = (int)effectRowsValue;
                }
                // A missing report key gives a null report.
                info.report = (String)resultMap.get(KEY_REPORT);
            }
            return info;
        }

        public long getDuration() {
            return duration;
        }

        public int getEffectRows() {
            return effectRows;
        }

        public String getReport() {
            return report;
        }
    }

    /**
     * Holds the per-indicator lists of area sections in insertion order, plus running totals that
     * are updated only when reset is called.
     */
    private static class DeleteExpiredDataContext {

        private int effectRows = 0;
        private long duration = 0L;

        private SectionInfo currentSectionInfo;
        /**
         * This is the same list object stored in sectionInfoMap, so appending to it updates the
         * map entry.
         */
        private List<SectionInfo> currentIndicatorSectionList;
        private Map<String, List<SectionInfo>> sectionInfoMap = new LinkedHashMap<>();
        private UsageIndicator sectionIndicator;

        private final int storageDays;
        private final String dateString;


        private DeleteExpiredDataContext(int storageDays, String dateString) {
            this.storageDays = storageDays;
            this.dateString = dateString;
        }

        public void put(String area,  long duration, int effectRows) {
            // Requires a prior reset with a non-null indicator, and it throws once complete has
            // cleared the indicator.
            if (this.sectionIndicator == null) {
                throw new IllegalArgumentException("sectionIndicator is null, you should call reset section first!");
            }

            this.currentSectionInfo = new SectionInfo();
            this.currentSectionInfo.area = area;
            this.currentSectionInfo.duration = duration;
            this.currentSectionInfo.effectRows = effectRows;

            this.currentIndicatorSectionList.add(this.currentSectionInfo);
        }


        public void put(String area, String errorMessage) {
            if (this.sectionIndicator == null) {
                throw new IllegalArgumentException("sectionIndicator is null, you should call reset section first!");
            }

            this.currentSectionInfo = new SectionInfo();
            this.currentSectionInfo.area = area;
            this.currentSectionInfo.error(errorMessage);
            this.currentIndicatorSectionList.add(this.currentSectionInfo);
        }

        /**
         * With a null indicator, as complete passes, the current list is not replaced. Only the
         * section indicator is cleared, which makes any later put throw.
         */
        public void reset(UsageIndicator indicator) {
            // 统计结果: 上一个SectionIndicator的结果 (还可能是==null)
            if (this.currentIndicatorSectionList != null) {
                for (SectionInfo s : this.currentIndicatorSectionList) {
                    this.duration += s.duration;
                    this.effectRows += s.effectRows;
                }
            }


            if (indicator != null) {
                this.currentIndicatorSectionList = new ArrayList<>();
                this.sectionInfoMap.put(indicator.getId(), this.currentIndicatorSectionList);
            }
            this.sectionIndicator = indicator;
            this.currentSectionInfo = null;
        }



        public int getEffectRows() {
            return effectRows;
        }

        public long getDuration() {
            return duration;
        }

        public String getReport() {
            // 整合结构
            List<String> indicatorReportList = new ArrayList<>();
            for (Map.Entry<String, List<SectionInfo>> item : sectionInfoMap.entrySet()) {

                // Per-indicator totals are recomputed from the stored sections, independently of
                // the running totals.
                int totalDuration = 0;
                int totalEffectRows = 0;

                List<String> currentIndicatorReportList = new ArrayList<>();
                for (SectionInfo sectionInfo : item.getValue()) {
                    String areaReport;
                    if (sectionInfo.isError()) {
                        areaReport = String.format("area:%s, noReportMessage=%s", sectionInfo.area, sectionInfo.error);
                    } else {
                        areaReport = String.format("area:%s, duration=%s, effectRows=%s", sectionInfo.area, sectionInfo.duration, sectionInfo.effectRows);
                    }

                    totalDuration += sectionInfo.duration;
                    totalEffectRows += sectionInfo.effectRows;

                    currentIndicatorReportList.add(areaReport);
                }

                // For example, indicator x with one area A taking 120 ms and deleting 3 rows gives
                // "[x (d=120, r=3) ] : area:A, duration=120, effectRows=3".
                String indicatorReport = String.format("[%s (d=%s, r=%s) ] : %s", item.getKey(), totalDuration, totalEffectRows, String.join(" - ", currentIndicatorReportList));
                indicatorReportList.add(indicatorReport);
            }

            String reportFormat = "*storageDays=%s, delete before=%s*>>%s";
            String indicatorReports = String.join(System.lineSeparator(), indicatorReportList);

            return String.format(reportFormat, storageDays, dateString, indicatorReports);
        }
        
        public int getCurrentIndicatorEffectRows() {
            if (currentIndicatorSectionList == null) {
                return 0;
            }
            // Returns 0 before any reset. Otherwise it sums the rows of the list opened by the
            // latest non-null reset.
            return currentIndicatorSectionList.stream().mapToInt(s -> s.effectRows).sum();
        }
        
        public String complete() {
            // 处理最后一分section
            this.reset(null);
            return getReport();
        }
    }

    private static class SectionInfo {
        private String area;
        private long duration;
        private int effectRows;
        private String error;

        public void error(String message) {
            // A null or empty message becomes "Unknown!", so isError still reports the section as
            // an error.
            if (message == null || message.isEmpty()) {
                message = "Unknown!";
            }
            this.error = message;
        }


        public boolean isError() {
            return this.error != null && !this.error.isEmpty();
        }


    }
}
