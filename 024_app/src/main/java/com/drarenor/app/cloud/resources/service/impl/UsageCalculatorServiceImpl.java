/*
 * Computes usage statistics for an indicator over a time period, and either stores them through a
 * DAO writer or returns them to the caller. post splits a year-month period into one calculation
 * per day, each routed through the Spring proxy so it runs under its own transaction settings.
 * updateUsageStats checks authority, picks the indicator's calculator or the standard one, and
 * reports row count and elapsed time. The query methods instead collect calculated rows in memory
 * through a callback writer, and parseSQL only returns the SQL a calculator would build.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.AggregateCalculatingUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.DWQueryListMapServiceResult;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.calculator.StandardUsageStatsCalculator;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculator;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsQueryParamsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.statistics.StandardUsageStatsDaoWriter;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsEmptyWriter;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsWriter;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.IUsageCalculatorService;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsCalculateParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWBaseServiceResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("UsageCalculatorServiceImpl")
public class UsageCalculatorServiceImpl implements IUsageCalculatorService {

  /**
   * Keys of the info map that updateUsageStats returns: the number of calculated stats rows, and
   * the calculation time in milliseconds.
   */
  public static final String DATA_KEY_STATS_ROW_COUNT = "calculateRowCount";
  public static final String DATA_KEY_CALCULATE_TIME = "calculateTime(ms)";
  private static Log log = LogFactory.getLog(UsageCalculatorServiceImpl.class);
  @Autowired
  private UsageIndicatorManager manager;
  @Autowired
  private StandardUsageStatsCalculator standardUsageStatsCalculator;
  @Autowired
  private StandardUsageStatsDaoWriter standardUsageStatsDaoWriter;
  @Autowired
  private ISVInfoProvider isvInfoProvider;
  @Autowired
  private AggregateCalculatingUsageStatsDaoProxy aggregateUsageProxy;

  /**
   * caclutate usage of indicator and write use data into target tables
   */
  @Override
  public DWBaseServiceResult<Boolean, Map<String, Object>> post(@Valid @NotNull UsageStatsCalculateParams calculateParams) throws Exception {

    DWBaseServiceResult<Boolean, Map<String, Object>> result = new DWBaseServiceResult();
    // Calls must go through the Spring bean rather than this, because a self-call skips the proxy
    // and the @Transactional settings on postInTransaction would not apply.
    UsageCalculatorServiceImpl proxy = (UsageCalculatorServiceImpl) SpringContextUtils.getBean("UsageCalculatorServiceImpl");
    TimePeriod timePeriod = calculateParams.getTimePeriod();

    if (timePeriod instanceof YearMonthTimePeriod) {
      YearMonthTimePeriod yearMonthTimePeriod = ((YearMonthTimePeriod) timePeriod);
      // When isBehindNow is true, nothing is calculated and a failed result naming the year and
      // month is returned.
      if (yearMonthTimePeriod.isBehindNow()) {
        String message = String.format("The year=%s, month=%s is behind now, there is no any day should be calculate!", yearMonthTimePeriod.getYear(), yearMonthTimePeriod.getMonth());
        result.setSuccess(false);
        result.setMessage(message);
        return result;
      }

      int lastDay;
      // Example: on the 15th of the current month lastDay is 14, so 14 days are calculated; on the
      // 1st it is 0.
      if (yearMonthTimePeriod.isNowInTheSameMonth()) {
        //if yearMonthTimePeriod is the same month as now, only calculate earlier than today
        lastDay = Calendar.getInstance().get(Calendar.DATE) - 1;
      } else {
        // Any other month that passes the check above is calculated for its full number of days.
        lastDay = yearMonthTimePeriod.getMaxDayOfMonth();
      }
      log.info(String.format("UsageCalculatorServiceImpl is going to calculate %s day(s) in year=%s, month=%s...", lastDay, yearMonthTimePeriod.getYear(), yearMonthTimePeriod.getMonth()));

      Calendar currentCalculateCalendar = Calendar.getInstance();
      // This case is reported as a failure with no data, not thrown as an error.
      if (lastDay == 0) {
        String message = "There is no any day should be calculate!";
        result.setSuccess(false);
        result.setMessage(message);
        log.info(message);
      } else {
        // Keyed by each day's date string; insertion order keeps the days in calendar order.
        Map<String, Object> dateInfo = new LinkedHashMap<>();

        for (int i = 0; i < lastDay; i++) {
          // The calendar is reset to the period start on each pass and then offset by i, so i 0 is
          // the start day and i 13 is thirteen days later.
          currentCalculateCalendar.setTime(yearMonthTimePeriod.getStartTime());
          currentCalculateCalendar.add(Calendar.DATE, i);
          DateTimePeriod dateTimePeriod = DateTimePeriod.create(currentCalculateCalendar.getTime());
          log.info(String.format(">>> %s.calculate date: %s...", (1 + i), dateTimePeriod.getDate()));
          // Each day runs under REQUIRED propagation, so it gets its own transaction unless the
          // caller already has one. An exception stops the loop and leaves post with the remaining
          // days uncalculated.
          Map<String, Object> calculateInfo = proxy.postInTransaction(calculateParams.getIndicatorId(), dateTimePeriod, calculateParams.getArea());
          dateInfo.put(dateTimePeriod.getDate(), calculateInfo);
        }
        result.setSuccess(true);
        result.setMessage("finished!");
        result.setData(dateInfo);
      }
    } else {
      // Other period types go through unchanged. Because year-month periods are handled above,
      // updateUsageStats accepts only DateTimePeriod here and throws for anything else.
      Map<String, Object> info = proxy.postInTransaction(calculateParams.getIndicatorId(), timePeriod, calculateParams.getArea());
      result.setSuccess(true);
      result.setMessage("finished!");
      result.setData(info);
    }
    return result;
  }

  /**
   * Public so the proxy can intercept it; rollbackFor Exception also rolls back on checked
   * exceptions, which Spring would otherwise commit.
   */
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
  public Map<String, Object> postInTransaction(String indicatorId, TimePeriod timePeriod, String area) throws Exception {
    return this.updateUsageStats(indicatorId, timePeriod, area);
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
  public DWBaseServiceResult<Boolean, Map<String, Object>> postAssignDate(@NotNull String indicatorId, String date, String area) throws Exception {
    DateTimePeriod dateTimePeriod = new DateTimePeriod();
    dateTimePeriod.setDate(date);

    Map<String, Object> info = this.updateUsageStats(indicatorId, dateTimePeriod, area);

    DWBaseServiceResult<Boolean, Map<String, Object>> result = new DWBaseServiceResult<>();
    result.setData(info);
    return result;
  }

  /**
   * Shared by post and postAssignDate. After the authority and period-type checks, it runs the
   * indicator's calculator with the DAO writer and returns the row count and wall-clock duration.
   */
  private Map<String, Object> updateUsageStats(String indicatorId, TimePeriod timePeriod, String area) throws Exception {

    //only allow who have DRARENOR.USER authority can use this api.
    AuthorizationUtils.checkDrarenorUserAuthority();

    if (!(timePeriod instanceof DateTimePeriod) && !(timePeriod instanceof YearMonthTimePeriod)) {
      throw new DWRuntimeException(String.format("updateUsageStats not support timePeriod=%s", timePeriod.getClass()));
    }

    UsageIndicator indicator = manager.get(indicatorId);
    UsageStatsCalculator usageStatsCalculator = indicator.getUsageStatsCalculator();
    // An indicator without its own calculator uses the standard one; the query methods below fall
    // back the same way.
    if (usageStatsCalculator == null) {
      usageStatsCalculator = standardUsageStatsCalculator;
    }

    UsageStatsCalculateContext context = new UsageStatsCalculateContext(indicator, timePeriod, area);
    // The same DAO writer bean serves as both the stats writer and the stats cleaner for this
    // context.
    context.setStatsWriter(standardUsageStatsDaoWriter);
    context.setStatsCleaner(standardUsageStatsDaoWriter);

    // Only the calculate call is timed; the authority check and setup are excluded.
    long startTime = System.currentTimeMillis();
    usageStatsCalculator.calculate(context);
    long endTime = System.currentTimeMillis();
    long duration = endTime - startTime;

    Map<String, Object> info = new LinkedHashMap<>();
    // The row count is read from the context after calculate, so it counts the results that run
    // left there.
    info.put(DATA_KEY_STATS_ROW_COUNT, context.getCalculateResult().size());
    info.put(DATA_KEY_CALCULATE_TIME, duration);

    return info;
  }

  @Override
  public DWQueryListMapServiceResult postToday(String indicatorId, UsageStatsQueryParams queryParam) throws Exception {
    UsageIndicator indicator = manager.get(indicatorId);
    UsageStatsCalculator usageStatsCalculator = indicator.getUsageStatsCalculator();
    if (usageStatsCalculator == null) {
      usageStatsCalculator = standardUsageStatsCalculator;
    }

    UsageStatsQueryParamsCalculateContext context = new UsageStatsQueryParamsCalculateContext(indicator, queryParam);

    // The AtomicReference is only a holder the lambda can capture; the list inside it is what
    // collects the rows.
    AtomicReference<List<Map<String, Object>>> result = new AtomicReference<>();
    result.set(new ArrayList<>());
    UsageStatsWriter writer = new UsageStatsEmptyWriter(isvInfoProvider,
        statsResult -> result.get().addAll(statsResult));

    context.setStatsWriter(writer);
    usageStatsCalculator.calculate(context);

    DWQueryListMapServiceResult serviceResult = new DWQueryListMapServiceResult(indicator, result.get());
    serviceResult.convertUnitAndAmountValue();
    UsageDataUtils.fixNullUsageAmount(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, (List) serviceResult.getData());
    serviceResult.setSuccess(true);
    serviceResult.setMessage("done!");
    return serviceResult;
  }

  @Override
  public DWQueryListMapServiceResult postTimeGroup(@NotNull String indicatorId, @Valid @NotNull UsageStatsQueryParams queryParams) throws Exception {
    UsageIndicator indicator = manager.get(indicatorId);
    UsageStatsCalculator usageStatsCalculator = indicator.getUsageStatsCalculator();
    if (usageStatsCalculator == null) {
      usageStatsCalculator = standardUsageStatsCalculator;
    }

    UsageStatsQueryParamsCalculateContext context = new UsageStatsQueryParamsCalculateContext(indicator, queryParams);

    AtomicReference<List<Map<String, Object>>> result = new AtomicReference<>();
    result.set(new ArrayList<>());
    UsageStatsWriter writer = new UsageStatsEmptyWriter(isvInfoProvider,
        statsResult -> result.get().addAll(statsResult));

    context.setStatsWriter(writer);
    usageStatsCalculator.calculate(context);

    return new DWQueryListMapServiceResult(indicator, result.get());
  }

  /**
   * Builds the context the same way as the query methods, but only asks the calculator for its SQL
   * and runs no calculation.
   */
  public DWSqlInfo parseSQL(String indicatorId, @Valid @NotNull UsageStatsQueryParams queryParam) throws Exception {
    UsageIndicator indicator = manager.get(indicatorId);
    UsageStatsCalculator usageStatsCalculator = indicator.getUsageStatsCalculator();
    if (usageStatsCalculator == null) {
      usageStatsCalculator = standardUsageStatsCalculator;
    }

    UsageStatsQueryParamsCalculateContext context = new UsageStatsQueryParamsCalculateContext(indicator, queryParam);

    DWSqlInfo sqlInfo = usageStatsCalculator.parseSQL(context);
    return sqlInfo;
  }

}
