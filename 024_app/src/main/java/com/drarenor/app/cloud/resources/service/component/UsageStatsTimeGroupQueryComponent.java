/*
 * Answers a usage query for one indicator, grouped by hour, day or month. Every time slot in the
 * requested period gets a row, and the rows come back in ascending order. `get` first returns an
 * empty result with a message when the indicator is unsupported or suspended for the area. It then
 * fills in a default group, and fetches rows from the calculator service for hourly grouping or
 * from the stats DAO otherwise. `fillEmptyGroupValueAndSort` chooses a filler by period type and
 * group. Each filler appends placeholder rows for missing slots to the same list. Then the whole
 * list is sorted by `timeGroupValue`.
 */
package com.drarenor.app.cloud.resources.service.component;

import com.drarenor.app.cloud.resources.dao.AggregateUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.RangeTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimeGroup;
import com.drarenor.app.cloud.resources.service.time.TimeGroupUtils;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 要处理 月、日、时的分组值字段对应为空的情况。
 */
public class UsageStatsTimeGroupQueryComponent {
    /**
     * Used only by the range-day filler, to warn when it skips filling.
     */
    private static Log log = LogFactory.getLog(UsageStatsTimeGroupQueryComponent.class);

    /**
     * Source of day and month grouped rows, read from the indicator's stats table.
     */
    @Autowired
    private UsageStatsDaoProxy daoProxy;

    @Autowired
    private AggregateUsageStatsDaoProxy aggregateUsageStatsDaoProxy;

    /**
     * Resolves the indicator id into the indicator whose stats table info shapes the query and the
     * placeholder rows.
     */
    @Autowired
    private UsageIndicatorManager indicatorManager;

    /**
     * Supplies hourly grouped rows.
     */
    @Autowired
    private IUsageCalculatorService calculatorService;

    public DWQueryListMapServiceResult get(String indicatorId, UsageStatsQueryParams params) throws Exception{

        // The unsupported check runs before the suspended check, so an unsupported and suspended
        // pair reports "not support".
        if(!UsageDataUtils.isSupport(indicatorId,params)){
            DWQueryListMapServiceResult result = new DWQueryListMapServiceResult(indicatorId, Collections.emptyList());
            result.setMessage(String.format("Indicator(%s) is not support this area(%s)",indicatorId,params.getArea()));
            return result;
        }

        if (UsageDataUtils.isSuspend(indicatorId,params)){
            DWQueryListMapServiceResult result = new DWQueryListMapServiceResult(indicatorId, Collections.emptyList());
            result.setMessage(String.format("Indicator(%s), area(%s) was suspended!",indicatorId,params.getArea()));
            return result;
        }

        // This must run before the hour check below. A null group would otherwise fall into the
        // day/month branch, and no filler would match it.
        updateTimeGroup(params);

        UsageIndicator indicator = this.indicatorManager.get(indicatorId);

        // 按小时统计
        if (params.getTimePeriod().getGroup() == TimeGroup.Hour) {
            // The filler below mutates the list returned by `getData()`. The returned
            // `calculateResult` therefore carries the filled, sorted rows.
            DWQueryListMapServiceResult calculateResult = this.calculatorService.postTimeGroup(indicatorId,params);

            List<Map<String, Object>> queryResult = calculateResult.getData();

            this.fillEmptyGroupValueAndSort(params, indicator, queryResult);
            return calculateResult;
        }
        else {
            // 按天/月统计
            List<Map<String, Object>> queryResult = this.daoProxy.query(params, indicator.getDataSourceInfo().getStatsTableInfo());
            this.fillEmptyGroupValueAndSort(params, indicator, queryResult);

            return new DWQueryListMapServiceResult(indicator, queryResult);
        }
    }

    /**
     * Mutates the caller's params, so the chosen default group stays visible to the caller after
     * `get` returns.
     */
    private void updateTimeGroup(UsageStatsQueryParams params) {
        if (params.getTimePeriod().getGroup() == null) {
            params.getTimePeriod().setGroup(params.getTimePeriod().getDefaultGroup());
        }
    }

    /**
     * 将没有数据的分组值填充空行，然后进行升序排序。
     * @param params 时间区间和分组信息
     * @param indicator 指标对象
     * @param dataList 查询到的数据列表
     */
    private void fillEmptyGroupValueAndSort(UsageStatsQueryParams params,
                                            UsageIndicator indicator,
                                            List<Map<String, Object>> dataList) throws Exception {
        TimePeriod timePeriod = params.getTimePeriod();
        TimeGroup timeGroup = params.getTimePeriod().getGroup();

        // This check stands apart from the if/else chain below. A year period is matched here and
        // then falls through that chain without matching it.
        if (timePeriod instanceof YearTimePeriod && timeGroup == TimeGroup.Month) {
            // 按月份分组时，填充空行到12月
            this.fillEmptyMonthGroupValue((YearTimePeriod)timePeriod, indicator, dataList);
        }

        // A period type or group with no matching branch gets no filling; its rows are still
        // sorted.
        if (timePeriod instanceof YearMonthTimePeriod) {
            // 按天分组时，填充空行到月底
            if (timeGroup == TimeGroup.Day) {
                this.fillEmptyDayGroupValue((YearMonthTimePeriod)timePeriod, indicator, dataList);
            }
        }
        else if(timePeriod instanceof DateTimePeriod) {
            // 按小时分组时，填充空行到当天结束
            if(timeGroup == TimeGroup.Hour){
               this.fillEmptyHourGroupValue((DateTimePeriod) timePeriod,indicator,dataList);
            }
        }
        else if(timePeriod instanceof RangeTimePeriod){
            // 按天分组时，填充空行
            if(timeGroup == TimeGroup.Day){
                this.fillEmptyDayGroupValue((RangeTimePeriod)timePeriod, indicator, dataList);
            }
        }

        // The comparator compares zero-padded strings, so text order equals time order. For
        // example, "202403" sorts before "202412". Every row must hold a non-null String
        // `timeGroupValue`, or `compareTo` throws.
        dataList.sort(new GroupValueComparator());
    }

    /**
     * 填充月份分组空行到12月份。
     * @param yearTimePeriod 查询的时间对象
     * @param indicator 指标对象
     * @param dataList 查询到的数据列表
     */
    private void fillEmptyMonthGroupValue(YearTimePeriod yearTimePeriod, UsageIndicator indicator, List<Map<String, Object>> dataList) {
        StatsTableInfo statsTableInfo = indicator.getDataSourceInfo().getStatsTableInfo();
        List<Map<String, Object>> fillRowList = new ArrayList<>();

        // 查询已经存在的月份
        Set<String> existMonth = dataList.stream().map(item->(String)item.get("timeGroupSimpleValue")).collect(Collectors.toSet());

        for (int i = 1; i <= 12; i++) {
            // Zero padding keeps the simple value aligned with the stored form, e.g. 3 becomes
            // "03".
            String simpleGroupValue = String.format("%02d", i);
            // For year 2024 and i = 3, the full value is "202403".
            String groupValue = String.format("%s%s", yearTimePeriod.getYear(), simpleGroupValue);
            if (!existMonth.contains(simpleGroupValue)) {// 在已查询到的记录中不存在
                Map<String, Object> emptyValueRow = new HashMap<>();
                emptyValueRow.put("timeGroupValue", groupValue);
                emptyValueRow.put("timeGroupSimpleValue", simpleGroupValue);

                // Only standard stats tables get a tenant column set to "empty" and a zero usage
                // amount. Other table kinds get rows holding just the two group keys.
                if (statsTableInfo instanceof StandardStatsTableInfo) {
                    StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo)statsTableInfo;
                    emptyValueRow.put(standardStatsTableInfo.getIsvTenantIdColumnName(), "empty");
                    emptyValueRow.put(standardStatsTableInfo.getUsageAmountColumnName(), new BigDecimal(0));
                }

                fillRowList.add(emptyValueRow);
            }
        }

        // Placeholders are appended after the loop, so the lookup set is never changed while
        // iterating.
        dataList.addAll(fillRowList);
    }

    /**
     * 按天分组，将缺失的日期值补全。
     * @param rangeTimePeriod 查询的时间参数
     * @param indicator 指标对象
     * @param dataList 查询出来的数据列表
     */
    private void fillEmptyDayGroupValue(RangeTimePeriod rangeTimePeriod,
                                        UsageIndicator indicator,
                                        List<Map<String, Object>> dataList) throws ParseException {
        StatsTableInfo statsTableInfo = indicator.getDataSourceInfo().getStatsTableInfo();
        TimeGroup timeGroup = rangeTimePeriod.getGroup();

        SimpleDateFormat sdf = TimeGroupUtils.getGroupValueFormat(timeGroup);
        // The format-then-parse round trip drops every field finer than the group format. That
        // makes both ends comparable day values, so their difference counts whole days.
        Date startDate = sdf.parse(sdf.format(rangeTimePeriod.getStartTime()));
        Date endDate = sdf.parse(sdf.format(rangeTimePeriod.getEndTime()));
        // 记录查询的开始时间
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        long startTime = startCalendar.getTimeInMillis();

        // 记录查询的结束时间
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        long endTime = endCalendar.getTimeInMillis();

        // 两个时间相差的天数
        long differTime = (endTime - startTime) / (1000 * 60 * 60 * 24);
        // Going through a String makes a value outside int range throw `NumberFormatException`
        // instead of wrapping silently.
        int differDays = Integer.parseInt(String.valueOf(differTime));

        Date dt = new java.util.Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);

        // 获取查询出来的所有天数集合
        Set<String> existDays = dataList.stream().map(item->(String)item.get("timeGroupValue")).collect(Collectors.toSet());
        // 计算需要插入的数据行数
        int totalDaysHaveToFill = differDays - existDays.size();
        // The estimate compares the day span against the count of rows already present. If it is
        // over 365, nothing is filled, but the caller still sorts the rows.
        if (totalDaysHaveToFill> 365) {
            log.warn("UsageStatsTimeGroupQueryComponent do not fill over than 365 days! total empty days are "+totalDaysHaveToFill);
            return ;
        }

        // 记录当前遍历的日期对象
        Calendar currentCalendar = Calendar.getInstance();
        List<Map<String, Object>> fillRowList = new ArrayList<>();

        // The loop restarts from the start date each time and adds i days, so month and year
        // boundaries roll over through `Calendar`.
        for (int i=0; i<=differDays; i++) {
            // 获取查询的时间区间里的每一天
            currentCalendar.setTime(startCalendar.getTime());
            currentCalendar.add(Calendar.DATE, i);

            // Unlike the other fillers, this one matches existing rows by the full group value.
            // That is because a range can span several months, so the same day number can appear
            // more than once.
            String groupValue = TimeGroupUtils.parseGroupValue(timeGroup, currentCalendar.getTime());
            String simpleGroupValue = TimeGroupUtils.parseSimpleValue(timeGroup, currentCalendar.getTime());

            // 查询到的数据中不包含当前天，则在dataList补充该条记录
            if (!existDays.contains(groupValue)) {
                Map<String, Object> emptyValueRow = new HashMap<>();
                emptyValueRow.put("timeGroupValue", groupValue);
                emptyValueRow.put("timeGroupSimpleValue", simpleGroupValue);

                if (statsTableInfo instanceof StandardStatsTableInfo) {
                    StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo)statsTableInfo;
                    emptyValueRow.put(standardStatsTableInfo.getIsvTenantIdColumnName(), "empty");
                    emptyValueRow.put(standardStatsTableInfo.getUsageAmountColumnName(), new BigDecimal(0));
                }

                fillRowList.add(emptyValueRow);
            }
        }

        dataList.addAll(fillRowList);
    }

    /**
     * 按天分组时，若查询数据不完整，补充空行到该月的末尾。
     * @param monthlyTimePeriod 查询的时间参数
     * @param indicator 指标对象
     * @param dataList 查询出来的数据列表
     */
    private void fillEmptyDayGroupValue(YearMonthTimePeriod monthlyTimePeriod,
                                        UsageIndicator indicator,
                                        List<Map<String, Object>> dataList) {
        StatsTableInfo statsTableInfo = indicator.getDataSourceInfo().getStatsTableInfo();
        List<Map<String, Object>> fillRowList = new ArrayList<>();

        int lastDay = monthlyTimePeriod.getMaxDayOfMonth();
        // Matching by the two-digit day number is enough here, because a single month has no
        // repeated day numbers.
        Set<String> existDays = dataList.stream().map(item->(String)item.get("timeGroupSimpleValue")).collect(Collectors.toSet());

        for (int i = 1; i <= lastDay; i++) {
            String simpleGroupValue = String.format("%02d", i);
            // The month is zero-padded here, so year 2024, month 2, day 29 gives "20240229".
            String groupValue = String.format("%s%02d%s",monthlyTimePeriod.getYear(),monthlyTimePeriod.getMonth(), simpleGroupValue);
            if (!existDays.contains(simpleGroupValue)) {
                Map<String, Object> emptyValueRow = new HashMap<>();
                emptyValueRow.put("timeGroupValue", groupValue);
                emptyValueRow.put("timeGroupSimpleValue", simpleGroupValue);

                if (statsTableInfo instanceof StandardStatsTableInfo) {
                    StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo)statsTableInfo;
                    emptyValueRow.put(standardStatsTableInfo.getIsvTenantIdColumnName(), "empty");
                    emptyValueRow.put(standardStatsTableInfo.getUsageAmountColumnName(), new BigDecimal(0));
                }

                fillRowList.add(emptyValueRow);
            }
        }

        dataList.addAll(fillRowList);
    }

    /**
     * 按小时分组时，若当天查询的数据不完整，则补全到24小时
     * @param dateTimePeriod 查询的日期参数
     * @param indicator 指标对象
     * @param dataList 查询出来的数据列表
     */
    private void fillEmptyHourGroupValue(DateTimePeriod dateTimePeriod,
                                         UsageIndicator indicator,
                                         List<Map<String, Object>> dataList){
        StatsTableInfo statsTableInfo = indicator.getDataSourceInfo().getStatsTableInfo();
        List<Map<String, Object>> fillRowList = new ArrayList<>();

        // 获取查询出来的所有小时集合
        Set<String> existDays = dataList.stream().map(item->(String)item.get("timeGroupSimpleValue")).collect(Collectors.toSet());

        // Hours run from 0 to 23 inclusive, so a full day has 24 slots.
        for (int i=0; i<=23; i++) {

            String simpleGroupValue = String.format("%02d",i);
            // The full value is the period's date text followed by the two-digit hour. For
            // example, hour 7 appends "07".
            String groupValue = String.format("%s%s", dateTimePeriod.getDate(), simpleGroupValue);

            // 查询到的数据中不包含当前小时，则在dataList补充该条记录
            if (!existDays.contains(simpleGroupValue)) {
                Map<String, Object> emptyValueRow = new HashMap<>();
                emptyValueRow.put("timeGroupValue", groupValue);
                emptyValueRow.put("timeGroupSimpleValue", simpleGroupValue);

                if (statsTableInfo instanceof StandardStatsTableInfo) {
                    StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo)statsTableInfo;
                    emptyValueRow.put(standardStatsTableInfo.getIsvTenantIdColumnName(), "empty");
                    emptyValueRow.put(standardStatsTableInfo.getUsageAmountColumnName(), new BigDecimal(0));
                    // Hourly placeholders also carry the usage date column, which the day and
                    // month fillers do not set.
                    emptyValueRow.put(standardStatsTableInfo.getUsageDateColumnName(), dateTimePeriod.getDate());
                }

                fillRowList.add(emptyValueRow);
            }
        }

        dataList.addAll(fillRowList);
    }

    /**
     * Sorts rows by `timeGroupValue` in ascending string order.
     */
    private static class GroupValueComparator implements Comparator<Map<String, Object>> {

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            String groupValue1 = (String)o1.get("timeGroupValue");
            String groupValue2 = (String)o2.get("timeGroupValue");
            return groupValue1.compareTo(groupValue2);
        }
    }
}
