/*
 * Counts a day's logged service invocations, grouped by event source, request URL and HTTP method,
 * and writes the counts to an Excel workbook on disk. getStatistics fills in a default date, then
 * either forwards the request to another cloud's getStatisticsInCurrentCloud or runs that method
 * locally. The local path queries the event-log details table for the area and passes the rows to
 * createExcel. The path of the written file goes back in the result map together with the row
 * count.
 */
package com.drarenor.app.cloud.resources.service.impl.sys;

import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.pojo.pojo.GeneralServiceInvocationStatisticsParams;
import com.drarenor.app.cloud.resources.service.sys.IGeneralServiceInvocationService;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWBaseServiceResult;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

public class GeneralServiceInvocationServiceImpl implements IGeneralServiceInvocationService {

    /**
     * Shared logger; the local query logs both the built SQL with its bound values and the final
     * result map.
     */
    private static Log log =
            LogFactory.getLog(GeneralServiceInvocationServiceImpl.class);

    /**
     * Looks up the "11-event-log" usage indicator, whose data-source info supplies the details
     * table name for an area.
     */
    @Autowired
    private UsageIndicatorManager usageIndicatorManager;

    @Autowired
    private DWDao dao;


    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> getStatistics(GeneralServiceInvocationStatisticsParams params) throws Exception {
        String usageDate = params.getUsageDate();
        // A missing date defaults to today as formatted by DateTimePeriod. It is written back into
        // params, so a forwarded request and the local query both use the same date.
        if (null == usageDate) {
            params.setUsageDate(usageDate = DateTimePeriod.create(new Date()).getDate());
        }

        String cloud = ValidationUtils.getCloud(params.getCloud());
        // getArea is called only for its effect here and its value is discarded;
        // getStatisticsInCurrentCloud looks the area up again.
        ValidationUtils.getArea(params.getArea());

        // 跨雲 invoke CRUS
        if (CrossCloudQueryUtils.isCrossCloudQuery(cloud)) {
            // Gson needs the full generic type, captured by the anonymous TypeToken subclass, to
            // rebuild the remote reply as a result holding a map.
            Type returnType =
                    new TypeToken<DWBaseServiceResult<Boolean, Map<String, Object>>>() {}
                            .getType();
            // Names the remote interface and method, so the other cloud runs
            // getStatisticsInCurrentCloud directly, which has no cross-cloud check of its own.
            String[] resourceNames = {
                    "IGeneralServiceInvocationService", "getStatisticsInCurrentCloud"
            };
            // The whole params object, already carrying the defaulted date, is sent in a POST
            // under the key "params".
            Map<String, Object> invokeParams = Collections.singletonMap("params", params);

            return (DWBaseServiceResult<Boolean, Map<String, Object>>) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, returnType, "post");
        }
        // For local queries the current cloud is recorded in params, whatever value the caller
        // passed.
        params.setCloud(UsageDataUtils.getCurrentCloud());
        return getStatisticsInCurrentCloud(params);
    }

    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> getStatisticsInCurrentCloud(
            GeneralServiceInvocationStatisticsParams params)
            throws Exception {
        String area = ValidationUtils.getArea((params.getArea()));
        // The area chooses which table is read, because the table name is resolved through
        // getName(area) on the indicator's details table info.
        UsageIndicator usageIndicator = usageIndicatorManager.get("11-event-log");
        List<Object> sqlParams = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder
                .append("select eventSource, requestUrl, method, ")
                .append("count(*) as count from ")
                .append(usageIndicator.getDataSourceInfo().getDetailsTableInfo().getName(area))
                .append(" WHERE")
                .append(" usageDate = ?");
        // Placeholders and sqlParams must stay in the same order, and the date is always the first
        // bound value.
        sqlParams.add(params.getUsageDate());

        // A null or empty eventSource list adds no source filter. Otherwise there is one
        // placeholder per entry: three sources give "eventSource in (?, ?, ?)", followed by those
        // three values.
        if (null != params.getEventSource() && params.getEventSource().size() > 0) {
            sqlBuilder
                    .append(" AND eventSource in (")
                    .append(String.join(", ", Collections.nCopies(params.getEventSource().size(), "?")))
                    .append(")");
            sqlParams.addAll(params.getEventSource());
        }

        // not to include GET method then filter out the GET requests
        if (!params.isIncludeGetMethod()) {
            sqlBuilder.append(" AND method <> 'GET'");
        }

        // Rows are grouped by eventSource, requestUrl and method, so each method is counted
        // separately.
        sqlBuilder.append(" GROUP BY eventSource, requestUrl, method");

        log.info(String.format("GeneralServiceInvocationServiceImpl.getStatistics >> before select (sql = %s, params = %s)", sqlBuilder.toString(), sqlParams));
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant handling is switched off on the option for this select, and the query text itself
        // has no tenant condition.
        option.setTenantEnabled(false);
        List<Map<String, Object>> resultList = dao.select(option, sqlBuilder.toString(), sqlParams.toArray());
        // The LinkedHashMap keeps "data size" ahead of "excel" in the returned data and in the log
        // line.
        Map<String, Object> serviceResultData = new LinkedHashMap<>();
        // createExcel runs even when the select returns no rows.
        String excelFileName = createExcel(resultList);
        // 統計結果數與檔名
        serviceResultData.put("data size", resultList.size());
        serviceResultData.put("excel", excelFileName);
        // 日誌紀錄
        log.info("GeneralServiceInvocationServiceImpl.getStatistics >> service result = " + serviceResultData);

        DWBaseServiceResult<Boolean, Map<String, Object>> serviceResult = new DWBaseServiceResult<>();
        // Success is reported whenever no exception escaped; failures in the query or the file
        // write reach the caller as exceptions instead.
        serviceResult.setSuccess(true);
        serviceResult.setMessage("done!");
        serviceResult.setData(serviceResultData);
        return serviceResult;
    }

    private String createExcel(List<Map<String, Object>> dataList)
            throws Exception {
        String fileName;
        String contentType = "application/octet-stream";

        // create excel file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name carries the current time to the second, so two exports in the same second share
        // a name and the later write replaces the earlier file. The relative path is resolved
        // against the working directory, and FileOutputStream throws if the platform/log folder is
        // missing.
        fileName = String.format("platform/log/general-service-invocations-%s.xlsx", sdf.format(new Date()));

        DWExcelBuilder excelBuilder =
                new DWExcelBuilder();
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet("general-service-invocations");
        // Each column's mapping key must match a column alias in the select, including the "count"
        // alias given to count(*).
        sheetSetting.addColumn("eventSource").setDataMappingKey("eventSource");
        sheetSetting.addColumn("requestUrl").setDataMappingKey("requestUrl");
        sheetSetting.addColumn("method").setDataMappingKey("method");
        sheetSetting.addColumn("count").setDataMappingKey("count");
        sheetSetting.setDatas(dataList);

        // header style
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        // The header row uses a 12-point font with white text on dark teal.
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        // try-with-resources closes the stream even when writing the workbook fails.
        try (FileOutputStream outputStream = new FileOutputStream(fileName);) {
            excelBuilder.create().write(outputStream);
        }
        // Returns the absolute path, so the caller gets a location that does not depend on the
        // working directory.
        return new File(fileName).getAbsolutePath();
    }
}
