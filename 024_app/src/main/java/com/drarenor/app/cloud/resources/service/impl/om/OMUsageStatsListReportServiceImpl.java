/*
 * Builds usage-detail Excel downloads from the list query service. Each public method first forces
 * the params to a single large page, then runs the matching query method, which also stores its
 * time period on the params. It then passes the params and the result to createExcel. createExcel
 * reads that stored period to build the file name, puts download headers on the current
 * DWServiceContext, sets up one sheet with localized columns (cost columns only for monthly
 * periods), and returns the workbook as a byte array.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsListQueryService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsListReportService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParamsUtils;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

public class OMUsageStatsListReportServiceImpl implements IOMUsageStatsListReportService {

    private static final String TIME_PERIOD_DISPLAY_NAME_KEY_SUFFIX = "TimePeriodName";
    /**
     * These prefix values play two roles in createExcel: they choose how the period is described,
     * and they appear verbatim in the file name, for example "-month_" followed by the year and
     * month.
     */
    private static final String TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE = "date";
    private static final String TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE_RANGE = "dateRange";
    private static final String TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_YEAR = "year";
    private static final String TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_MONTH = "month";

    @Autowired
    private IOMUsageStatsListQueryService service;

    @Override
    public Object getExcel(UsageStatsPageableQueryParams params) throws Exception {
        // Passing a null key makes the file name use raw start and end timestamps instead of a
        // named period description.
        return this.getExcel(params, null);
    }

    private Object getExcel(UsageStatsPageableQueryParams params, String timePeriodDisplayKey) throws Exception {

        // Paging must be set before the query, because the query returns only the requested page.
        this.setExcelPageInfo(params);

        // get routes the request to a by-tenant, local or remote query, based on the params alone.
        DWPaginationListMapServiceResult result = this.service.get(params);

        return this.createExcel(params, timePeriodDisplayKey, result);
    }

    @Override
    public Object getTodayExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        this.setExcelPageInfo(params);

        // getToday stores today's period on params, and createExcel reads it back from there, so
        // the same params object must be passed on.
        DWPaginationListMapServiceResult result = this.service.getToday(params);

        return this.createExcel(params, TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE, result);
    }

    @Override
    public Object getYesterdayExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        this.setExcelPageInfo(params);

        DWPaginationListMapServiceResult result = this.service.getYesterday(params);

        return this.createExcel(params, TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE, result);
    }

    @Override
    public Object getPreviousSevenDaysExcel(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        this.setExcelPageInfo(params);

        DWPaginationListMapServiceResult result = this.service.getPreviousSevenDays(params);

        // The dateRange key makes the file name show the formatted start and end dates joined by a
        // hyphen.
        return this.createExcel(params, TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE_RANGE, result);
    }

    @Override
    public Object getMonthExcel(@NotNull int year, @NotNull int month, @Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        this.setExcelPageInfo(params);

        DWPaginationListMapServiceResult result = this.service.getMonth(year, month, params);

        // The month key makes createExcel cast the period to YearMonthTimePeriod, which getMonth
        // has just set.
        return this.createExcel(params, TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_MONTH, result);
    }

    @Override
    public Object getYearExcel(@NotNull int year, @Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {

        this.setExcelPageInfo(params);

        DWPaginationListMapServiceResult result = this.service.getYear(year, params);

        // The year key makes createExcel cast the period to YearTimePeriod.
        return this.createExcel(params, TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_YEAR, result);
    }

    /**
     * Page 1 with size 99999 means at most 99999 rows reach the sheet.
     */
    private void setExcelPageInfo(UsageStatsPageableQueryParams params) {
        // 因excel，不分頁
        params.setPageNumber(1);

        // 單頁大小設為99999
        params.setPageSize(99999);
    }

    /**
     * Assembles the file from rows that were already queried. Apart from the response headers, the
     * only input it reads from params is the time period and the cloud and area.
     */
    private byte[] createExcel(UsageStatsPageableQueryParams params, String timePeriodDisplayKey, DWPaginationListMapServiceResult queryResult) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        TimePeriod timePeriod = params.getTimePeriod();
        // This pattern yields 12 digits, from a two-digit year through seconds, for the
        // timestamp-style names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        String contentType = "application/octet-stream";
        String fileNameFormat = "resource-usage%s.xlsx";

        // With no period, the name stays empty and the file is just resource-usage.xlsx.
        String timePeriodDisplayName = "";
        if(timePeriod != null) {
            if(timePeriodDisplayKey == null) {
                timePeriodDisplayName = String.format("-%s-%s",
                        sdf.format(timePeriod.getStartTime()),
                        sdf.format(timePeriod.getEndTime())
                );
            }else {

                String displayName = timePeriodDisplayKey;
                // The named form is "-key_description", for example "-date_" followed by the
                // period's date string.
                String timePeriodDisplayNameFormat = "-%s_%s";

                String description = "";
                if(TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE.equalsIgnoreCase(timePeriodDisplayKey)) {
                    // The cast assumes the date key is used only with a DateTimePeriod.
                    description = ((DateTimePeriod)timePeriod).getDate();
                }else if(TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_DATE_RANGE.equalsIgnoreCase(timePeriodDisplayKey)) {
                    description = timePeriod.formatDate(timePeriod.getStartTime()) + "-" + timePeriod.formatDate(timePeriod.getEndTime());
                }else if(TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_MONTH.equalsIgnoreCase(timePeriodDisplayKey)) {
                    YearMonthTimePeriod yearMonthTimePeriod = (YearMonthTimePeriod)timePeriod;
                    // The month is zero-padded, so month 3 becomes "03" after the four-digit year.
                    description = "" + yearMonthTimePeriod.getYear() + String.format("%02d", yearMonthTimePeriod.getMonth());
                }else if(TIME_PERIOD_DISPLAY_NAME_KEY_PREFIX_YEAR.equalsIgnoreCase(timePeriodDisplayKey)) {
                    description = String.valueOf(((YearTimePeriod) timePeriod).getYear());
                }else {
                    // An unknown key falls back to timestamps, but it still keeps the key as the
                    // prefix.
                    description = String.format("%s-%s",
                            sdf.format(timePeriod.getStartTime()),
                            sdf.format(timePeriod.getEndTime())
                    );
                }

                timePeriodDisplayName = String.format(timePeriodDisplayNameFormat, displayName, description);
            }
        }

        String fileName = String.format(fileNameFormat, timePeriodDisplayName);

        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        // An octet-stream type with an attachment disposition makes browsers save the response as
        // a file. The expose header lets cross-origin scripts read Content-Disposition, which CORS
        // otherwise hides.
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        // Validation runs before the cloud and area names are looked up, and those names are used
        // in the sheet title.
        CloudAreaQueryParamsUtils.validate(params);
        String cloudName = I18nUtils.getCloudI18nName(params);
        String areaName = I18nUtils.getAreaI18nName(params);

        final DWExcelBuilder excelBuilder = new DWExcelBuilder();
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("usageExcelSheetName", cloudName, areaName));

        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnCloudName"))
                .setDataMappingKey("cloudName");

        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnAreaName"))
                .setDataMappingKey("areaName");

        // Combined columns fill "%s(%s)" with name then id; the indicator column below reverses
        // this and shows id then name.
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnTenantName"))
                .setDataMappingKeys(new String[]{
                        "tenantName",
                        "tenantId"},
                        "%s(%s)");

        // Call Tenant Name与Call Tenant Id显示
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnCallTenantName"))
                .setDataMappingKeys(new String[]{
                                "callTenantName",
                                "callTenantId"},
                        "%s(%s)");

        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnAPPName"))
                .setDataMappingKeys(new String[]{
                        "appName",
                        "appId"},
                        "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnResourceOwnerAPPID"))
                .setDataMappingKey(StandardStatsTableInfo.COLUMN_NAME_RESOURCE_OWNER_APP_ID);
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnIndicatorName"))
                .setDataMappingKeys(new String[]{
                    "indicatorId",
                    "indicatorName"},
                        "%s - %s");
        // Maps a charge-unit code to its localized name; any code not listed shows as "???".
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnIndicatorUnit"))
                .setDataMappingKey("chargeUnit")
                .addDataConvertion("time", I18nUtils.getUsageUnitName("time"))
                .addDataConvertion("byte", I18nUtils.getUsageUnitName("byte"))
                .addDataConvertion("kilobyte", I18nUtils.getUsageUnitName("kilobyte"))
                .addDataConvertion("megabyte", I18nUtils.getUsageUnitName("megabyte"))
                .addDataConvertion("gigabyte", I18nUtils.getUsageUnitName("gigabyte"))
                .addDataConvertion("second", I18nUtils.getUsageUnitName("second"))
                .addDataConvertion("minute", I18nUtils.getUsageUnitName("minute"))
                .addDataConvertion("hour", I18nUtils.getUsageUnitName("hour"))
                .addDataConvertion("day", I18nUtils.getUsageUnitName("day"))
                .addDataConvertion("CUsecond", I18nUtils.getUsageUnitName("CUsecond"))
                .addDataConvertion("CUminute", I18nUtils.getUsageUnitName("CUminute"))
                .addDataConvertion("CUhour", I18nUtils.getUsageUnitName("CUhour"))
                .addDataConvertion("CUday", I18nUtils.getUsageUnitName("CUday"))
                .addDataConvertion("user", I18nUtils.getUsageUnitName("user"))
                .setDataConversionDefaultValue("???");
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnIndicatorUsage"))
                .setDataMappingKey("chargeAmount");

        // Cost columns appear only for monthly periods, because only those rows received cost and
        // unitCost from the query service.
        if(params.getTimePeriod() instanceof YearMonthTimePeriod) {
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnCost"))
                    .setDataMappingKey("cost");
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnUnitCost"))
                    .setDataMappingKey("unitCost");
        }

        params.setPageNumber(1);
        params.setPageSize(999999);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = queryResult.getData();

        // The sheet takes the result list directly. Keys missing from a row are left to the
        // builder's own handling.
        sheetSetting.setDatas(dataList);

        // set excel cell style;
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;

        // Title cells get white text on dark teal, with a fixed font name at size 12.
        sheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole workbook is written into memory, so its size grows with the row count, up to
        // the page limit.
        excelBuilder.create().write(bos);
        bos.close();
        byte[] bytes = bos.toByteArray();

        // Returned as raw bytes; the response headers set above tell the client how to treat them.
        return bytes;
    }
}
