/*
 * Builds downloadable .xlsx cost-sharing reports, with one row per application, for one tenant or
 * for all tenants in a given year and month. Each public method takes the row list from one query
 * on the injected summary service and passes it to one of two private builders. A flag tells the
 * builder whether to add tenant and product-type columns. Each builder sets download headers on
 * the current service context's response and defines columns that map row keys to cells. It then
 * attaches the rows, styles the title and returns the workbook bytes. Which cloud and area columns
 * appear depends on the query params.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

public class OMCostAccountingSummaryListReportServiceImpl implements IOMCostAccountingSummaryListReportService {

    /**
     * Only source of report rows; each public method calls one of its list queries and reads
     * getData(), treating the result as rows of key-to-value maps whose keys must match the data
     * mapping keys set in the builders.
     */
    @Autowired
    private IOMCostAccountingSummaryService iomCostAccountingSummaryService;

    /**
     * 取得當前ISV，各應用帳戶代維上客情況，并產生excel。
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getAppShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getAppShareCostList(params).getData();
        // false leaves out the tenant, product-type and count columns, so the sheet goes from the
        // application column straight to the total and the cloud/area costs.
        return exportAppShareCostBytes(params, dataList, false);
    }

    /**
     * 取得當前ISV，各應用帳戶代維上客情況 by product type，并產生excel。
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getAppShareCostByProductTypeExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getAppShareCostListByProductType(params).getData();
        // true adds tenant and product-type columns after the application column and eight count
        // columns at the end.
        return exportAppShareCostBytes(params, dataList, true);
    }

    /**
     * 取得當前ISV，各應用帳戶代維上客情況（取得資源分攤與應用分攤整體），并產生excel。
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getResourceAppShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getResourceAppShareCostList(params).getData();
        // Same builder and same columns as getAppShareCostExcel; only the source query differs.
        return exportAppShareCostBytes(params, dataList, false);
    }

    /**
     * 產生各應用帳戶代維上客情況excel byte。
     *
     * @param params   查詢參數。
     * @param dataList 查詢結果。
     * @return Excel Bytes。
     * @throws Exception
     */
    private byte[] exportAppShareCostBytes(CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> dataList, boolean isExtend) throws Exception {
        String contentType = "application/octet-stream";
        String isv = params.getTenantId();
        int year = params.getYear();
        int month = params.getMonth();
        String fileNameFormat = "appShareCost-%s-%s-%s.xlsx";
        // A null tenant id becomes "All" here and in the sheet name; month is formatted with %s,
        // so month 3 appears as "3", not "03".
        String fileName = String.format(fileNameFormat, (isv != null) ? isv : "All", year, month);

        DWServiceContext context = DWServiceContext.getContext();
        // The headers go into the current context's shared response map, not into the returned
        // bytes, so they must be set during this call. Exposing Content-Disposition lets browser
        // scripts on other origins read the file name. HTTP header names ignore case, so
        // "Content-disposition" still matches it.
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();

        // The sheet-name message takes the tenant (or "All"), year and month as its arguments.
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("appShareCostListExcelSheetName", (isv != null) ? isv : "All", year, month));

        // cloudAreaColumnI18nKeyFormat serves both the cost headers and, further down, the first
        // half of each count header.
        String cloudAreaKeyFormat = "%s/%s";
        String cloudAreaColumnI18nKeyFormat = "appShareCostListExcel%s-%sName";
        String appShareCostListExcelName = "appShareCostListExcelStatistics%sName";

        // The two keys fill "%s(%s)" in order, so appName "Sales" with appId "A1" gives
        // "Sales(A1)".
        sheetSetting
                .addColumn(I18nUtils.getMessage("appShareCostListExcelAppName"))
                .setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");

        if (isExtend) {
            sheetSetting
                    .addColumn(I18nUtils.getMessage("appShareCostListExcelTenantName"))
                    .setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");

            sheetSetting
                    .addColumn(I18nUtils.getMessage("appShareCostListExcelProductTypeName"))
                    .setDataMappingKeys(new String[]{"productTypeName", "productTypeCode"}, "%s(%s)");
        }

        // Unlike the cloud/area columns below, the total has no default value, so a row without
        // totalCost gets no fallback.
        sheetSetting
                .addColumn(I18nUtils.getMessage("appShareCostListExcelTotalName"))
                .setDataMappingKey("totalCost")
                .setCellDataFormat("#,##0.00");

        // Row keys are "Cloud/area", so for huawei prod the key is "Huawei/prod" and the header
        // i18n key is "appShareCostListExcelhuawei-prodName".
        List<String> cloudList = Arrays.asList("huawei", "azure", "aliyun");
        // Columns are added per cloud in list order, prod before test, so there are at most six,
        // from Huawei/prod to Aliyun/test.
        for (String cloud : cloudList) {
            if (params.isOnlyCurrentCloud(cloud)) {
                continue;
            }

            if (!params.isOnlyCurrentArea("prod")) {
                String cloudAreaKey = String.format(cloudAreaKeyFormat, UsageCloud.capitalize(cloud), "prod");
                String cloudAreaColumnI18nKey = String.format(cloudAreaColumnI18nKeyFormat, cloud, "prod");
                // A row without this key shows 0.00: the default is zero at scale 2, and HALF_UP
                // has nothing to round.
                sheetSetting
                        .addColumn(I18nUtils.getMessage(cloudAreaColumnI18nKey))
                        .setDataMappingKey(cloudAreaKey)
                        .setDefaultValue(new BigDecimal(0).setScale(2, RoundingMode.HALF_UP))
                        .setCellDataFormat("#,##0.00");
            }

            if (!params.isOnlyCurrentArea("test")) {
                String cloudAreaKey = String.format(cloudAreaKeyFormat, UsageCloud.capitalize(cloud), "test");
                String cloudAreaColumnI18nKey = String.format(cloudAreaColumnI18nKeyFormat, cloud, "test");
                sheetSetting
                        .addColumn(I18nUtils.getMessage(cloudAreaColumnI18nKey))
                        .setDataMappingKey(cloudAreaKey)
                        .setDefaultValue(new BigDecimal(0).setScale(2, RoundingMode.HALF_UP))
                        .setCellDataFormat("#,##0.00");
            }
        }

        // Count columns cover only aliyun and azure in prod; their keys capitalise the cloud, as
        // the cost keys above, so for aliyun and tenantCount the key is "Aliyun/tenantCount".
        if (isExtend) {
            // The nested loops add 2 × 4 = 8 columns, all aliyun counts first. Each header joins
            // the cloud's prod header, two spaces and a statistics label. For tenantCount that
            // label comes from appShareCostListExcelStatisticsTenantCountName.
            List<String> clouds = Arrays.asList("aliyun", "azure");
            List<String> countNames = Arrays.asList("tenantCount", "registerCount", "total", "authTotal");
            for (String cloudName : clouds) {
                for (String countName : countNames) {
                    // setNumericType and "#,##0" show these counts as whole numbers with thousands
                    // separators.
                    sheetSetting
                            .addColumn(I18nUtils.getMessage(String.format(cloudAreaColumnI18nKeyFormat, cloudName, "prod")) + "  " + I18nUtils.getMessage(String.format(appShareCostListExcelName, UsageCloud.capitalize(countName))))
                            .setDataMappingKey(String.format(cloudAreaKeyFormat, UsageCloud.capitalize(cloudName), countName))
                            .setNumericType()
                            .setCellDataFormat("#,##0");
                }
            }
        }


        // Rows are attached only after every column is defined, so each row map is read through
        // the full column list.
        sheetSetting.setDatas(dataList);

        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        // The title row uses a size-12 font in white on dark teal; the same styling is used in the
        // monthly builder.
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The workbook is written to memory only. Closing a ByteArrayOutputStream has no effect,
        // so toByteArray still returns every byte written.
        excelBuilder.create().write(bos);
        bos.close();

        // The public callers return this byte array as Object.
        return bos.toByteArray();
    }

    /**
     * 取得當前ISV，各應用帳戶代維上客月活用戶情況，并產生excel。
     *
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getMonthlyActiveUsersShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getMonthlyActiveUsersShareCostList(params).getData();
        // false leaves out the tenant and product-type columns.
        return exportMonthlyActiveUsersShareCostBytes(params, dataList, false);
    }

    /**
     * 取得當前ISV，各應用帳戶代維上客月活用戶情況, Product  Type，并產生excel。
     *
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getMonthlyActiveUsersShareCostByProductTypeExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getMonthlyActiveUsersShareCostListByProductType(params).getData();
        // true puts tenant and product-type columns first, before the application column. The
        // other report places them after the application.
        return exportMonthlyActiveUsersShareCostBytes(params, dataList, true);
    }

    /**
     * 取得當前ISV，各應用帳戶代維上客月活用戶情況（取得資源分攤與應用分攤整體）。并產生excel。
     * @param params 查詢參數。
     * @return Excel。
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getResourceMonthlyActiveUsersShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = iomCostAccountingSummaryService.getResourceMonthlyActiveUsersShareCostList(params).getData();
        // Same builder and columns as getMonthlyActiveUsersShareCostExcel, fed from the
        // resource-and-app query.
        return exportMonthlyActiveUsersShareCostBytes(params, dataList, false);
    }

    /**
     * 產生各應用帳戶代維上客月活用戶情況excel byte。
     *
     * @param params   查詢參數。
     * @param dataList 查詢結果。
     * @return Excel Bytes。
     * @throws Exception
     */
    private byte[] exportMonthlyActiveUsersShareCostBytes(CloudAreaRUConsumerCostQueryParams params, List<Map<String, Object>> dataList, boolean isExtend) throws Exception {
        String contentType = "application/octet-stream";
        String isv = params.getTenantId();
        int year = params.getYear();
        int month = params.getMonth();
        String fileNameFormat = "appMonthlyActiveUsersShareCost-%s-%s-%s.xlsx";
        // Same naming rule as the other report: a null tenant becomes "All", and the month is not
        // zero-padded.
        String fileName = String.format(fileNameFormat, (isv != null) ? isv : "All", year, month);

        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();

        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("appActUserShareCostListExcelSheetName", (isv != null) ? isv : "All", year, month));

        if (isExtend) {

            sheetSetting
                    .addColumn(I18nUtils.getMessage("appShareCostListExcelTenantName"))
                    .setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");

            sheetSetting
                    .addColumn(I18nUtils.getMessage("appShareCostListExcelProductTypeName"))
                    .setDataMappingKeys(new String[]{"productTypeName", "productTypeCode"}, "%s(%s)");


        }

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelAppName"))
                .setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelTotalCost"))
                .setDataMappingKey("totalCost");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelCloudResourceCost"))
                .setDataMappingKey("cloudResourceCost");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelOtherShareCost"))
                .setDataMappingKey("otherShareCost");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelTotalName"))
                .setDataMappingKey("totalCost")
                .setCellDataFormat("#,##0.00");

        // cloudName is taken as stored in the row, with no format or default.
        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostListExcelCloudName"))
                .setDataMappingKey("cloudName");

        // For an area field "x", the header key is "appActUserShareCostLitExcel-x-ShareCost". The
        // field itself is also the row key.
        String areaShareCostColumn18nKeyFormat = "appActUserShareCostLitExcel-%s-ShareCost";

        // Area fields come from a static list on OMCostAccountingSummaryServiceImpl, and the
        // columns follow that list's order.
        for (String areaField : OMCostAccountingSummaryServiceImpl.getAreaFieldList()) {
            if (params.isOnlyCurrentArea(areaField)) {
                continue;
            }

            String areaShareCostColumn18nKey = String.format(areaShareCostColumn18nKeyFormat, areaField);
            // Missing area values show as 0.00 with two decimals, as with the cloud/area columns
            // in the other report.
            sheetSetting
                    .addColumn(I18nUtils.getMessage(areaShareCostColumn18nKey))
                    .setDataMappingKey(areaField)
                    .setDefaultValue(new BigDecimal(0).setScale(2, RoundingMode.HALF_UP))
                    .setCellDataFormat("#,##0.00");
        }

        // These last six count and share columns set no number format and no default, so cells
        // show row values as they are.
        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelAuthTenantCount"))
                .setDataMappingKey("authTenantCount");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelAuthUserCount"))
                .setDataMappingKey("authUserCount");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelAuthUserShareCost"))
                .setDataMappingKey("authUserShareCost");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelActiveTenantCount"))
                .setDataMappingKey("activeTenantCount");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelActiveUserCount"))
                .setDataMappingKey("activeUserCount");

        sheetSetting
                .addColumn(I18nUtils.getMessage("appActUserShareCostLitExcelActiveUserShareCost"))
                .setDataMappingKey("activeUserShareCost");

        // Rows are attached after the columns, as in the other builder.
        sheetSetting.setDatas(dataList);

        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        bos.close();

        return bos.toByteArray();

    }


}
