/*
 * Collects detail usage for one indicator and area over a one-hour or one-day window and reports
 * how much was collected. Each entry point checks user authority and turns its time string into a
 * start/end range. It then fills a UsageDetailsCollectContext with the indicator, area, range, the
 * standard writer and cleaner, and a page size, and hands it to the indicator's own details
 * collector or, when none is configured, the injected standard one. The row count and elapsed time
 * are read back from the context into an ordered map returned as the result data. Both methods are
 * transactional and roll back on any exception.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.collector.AbstractDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.StandardUsageDetailsWriter;
import com.drarenor.app.cloud.resources.indicator.collector.UsageDetailsCollectContext;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageDetailsCollectorService;
import com.drarenor.app.cloud.resources.service.time.RangeTimePeriod;
import com.drarenor.app.service.DWBaseServiceResult;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 采集指定区域的指定指标的指定时间内的明细使用量
 */
@Service("OMUsageDetailsCollectServiceImpl")
public class OMUsageDetailsCollectServiceImpl implements IOMUsageDetailsCollectorService {

    /**
     * Result map key for the number of rows the collector recorded in the context.
     */
    public static final String DATA_KEY_COLLECT_ROW_COUNT = "collectRowCount";

    /**
     * Result map key for the collection time the collector recorded in the context, in
     * milliseconds as the key text states.
     */
    public static final String DATA_KEY_COLLECT_TIME = "collectTime(ms)";

    @Autowired
    private UsageIndicatorManager manager;

    /**
     * Default collector, used only when the indicator's collection info supplies no details
     * collector.
     */
    @Autowired
    @Qualifier("standardDetailsCollector")
    private AbstractDetailsCollector collector;

    @Autowired
    private StandardUsageDetailsWriter standardUsageDetailsWriter;

    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> post(String indicatorId, String area, String dateHour) throws Exception {

        AuthorizationUtils.checkDrarenorUserAuthority();

        DWBaseServiceResult<Boolean, Map<String,Object>> baseServiceResult = new DWBaseServiceResult();
        // 构造比对参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // dateHour is expected as yyyyMMddHH; appending minutes and seconds gives the first and
        // last second of that hour, so an hour of 13 yields 13:00:00 to 13:59:59.
        String startTime = String.format("%s0000", dateHour);
        String endTime = String.format("%s5959", dateHour);

        RangeTimePeriod rangeTimePeriod = new RangeTimePeriod();
        // parse throws ParseException when the text does not match the pattern from its start; it
        // propagates and the transaction rolls back.
        rangeTimePeriod.setStartTime(sdf.parse(startTime));
        rangeTimePeriod.setEndTime(sdf.parse(endTime));

        UsageIndicator indicator = manager.get(indicatorId);
        //封装context
        UsageDetailsCollectContext collectContext = new UsageDetailsCollectContext();
        collectContext.setIndicator(indicator);
        collectContext.setArea(area);
        collectContext.setTimePeriod(rangeTimePeriod);
        // Collector configured on the indicator's data source; may be null and is then replaced by
        // the default below.
        AbstractDetailsCollector customCollector = indicator.getDataSourceInfo().getCollectionInfo().getDetailsCollector();

        // 使用通用 明细使用量 写存器，暂时不支持在配置信息中 添加自定义 明细使用量 写存器
        collectContext.setWriter(standardUsageDetailsWriter);
        // The same standard writer bean serves as both writer and cleaner of the context.
        collectContext.setCleaner(standardUsageDetailsWriter);

        // Hourly collection pages 500 rows at a time, half the page size of the daily method.
        collectContext.setPageSize(500);

        if(customCollector == null){
            customCollector = collector;
        }

        // The collector works only through the context, so the count and time read below are
        // whatever it stored there during this call.
        customCollector.collect(collectContext);

        // LinkedHashMap keeps the keys in insertion order: row count first, then time.
        Map<String, Object> collectInfo = new LinkedHashMap<>();
        collectInfo.put(DATA_KEY_COLLECT_ROW_COUNT, collectContext.getCollectCount());
        collectInfo.put(DATA_KEY_COLLECT_TIME,collectContext.getCollectTime());

        baseServiceResult.setSuccess(true);
        baseServiceResult.setData(collectInfo);

        return baseServiceResult;
    }

    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> postByDay(String indicatorId, String area,String date) throws Exception {

        AuthorizationUtils.checkDrarenorUserAuthority();

        DWBaseServiceResult<Boolean, Map<String,Object>> baseServiceResult = new DWBaseServiceResult();
        // 构造比对参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // date is expected as yyyyMMdd; the suffixes span the whole day, 00:00:00 to 23:59:59.
        String startTime = String.format("%s000000", date);
        String endTime = String.format("%s235959", date);

        RangeTimePeriod rangeTimePeriod = new RangeTimePeriod();
        rangeTimePeriod.setStartTime(sdf.parse(startTime));
        rangeTimePeriod.setEndTime(sdf.parse(endTime));

        UsageIndicator indicator = manager.get(indicatorId);
        //封装context
        UsageDetailsCollectContext collectContext = new UsageDetailsCollectContext();
        collectContext.setIndicator(indicator);
        collectContext.setArea(area);
        collectContext.setTimePeriod(rangeTimePeriod);
        AbstractDetailsCollector customCollector = indicator.getDataSourceInfo().getCollectionInfo().getDetailsCollector();

        // 使用通用 明细使用量 写存器，暂时不支持在配置信息中 添加自定义 明细使用量 写存器
        collectContext.setWriter(standardUsageDetailsWriter);
        collectContext.setCleaner(standardUsageDetailsWriter);

        // A day covers more rows than an hour, so pages are 1000 rows here.
        collectContext.setPageSize(1000);
        if(customCollector == null){
            customCollector = collector;
        }

        customCollector.collect(collectContext);

        Map<String, Object> collectInfo = new LinkedHashMap<>();
        collectInfo.put(DATA_KEY_COLLECT_ROW_COUNT, collectContext.getCollectCount());
        collectInfo.put(DATA_KEY_COLLECT_TIME,collectContext.getCollectTime());

        baseServiceResult.setSuccess(true);
        baseServiceResult.setData(collectInfo);

        return baseServiceResult;
    }
}
