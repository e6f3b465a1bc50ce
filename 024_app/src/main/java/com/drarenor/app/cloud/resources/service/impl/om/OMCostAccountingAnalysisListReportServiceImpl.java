/*
 * Builds the Excel exports for cost-accounting analysis, writes the workbook into memory and
 * returns its bytes, after putting download headers into the current DWServiceContext response
 * header map. The template exports fetch detail rows from the analysis service and cloud totals
 * from the summary service. generateSummaryData turns those totals into a placeholder map,
 * getPathName picks a classpath template, and getExcelBytes fills sheet 0 with the summary and
 * sheet 1 with the rows. The by-product-type and income-and-expenses exports instead describe
 * columns and rows through DWExcelBuilder with localized headers. The income-and-expenses export
 * flattens nested service results into one row per cloud-area and item, with a column per month.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingAnalysisListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingAnalysisService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.Custemhandler;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("OMCostAccountingAnalysisListReportServiceImpl")
public class OMCostAccountingAnalysisListReportServiceImpl implements IOMCostAccountingAnalysisListReportService {

    /**
     * Supplies the detail rows for every export, through the getData of each call's result.
     */
    @Autowired
    private IOMCostAccountingAnalysisService iomCostAccountingAnalysisService;

    /**
     * Supplies the per-cloud and overall totals that feed the summary sheet of the template
     * exports.
     */
    @Autowired
    private IOMCostAccountingSummaryService iomCostAccountingSummaryService;

    /**
     * Template base names on the classpath; getExcelBytes appends ".xlsx". Each dimension has
     * three variants: all clouds, one cloud, and one cloud plus one area.
     */
    private static String ALL_CLOUD_INDICATOR_TEMPLATE="cost-summary-and-indicator-share-export-template";
    private static String ONLY_CLOUD_INDICATOR_TEMPLATE="cost-summary-and-indicator-share-export-template-single-cloud";
    private static String ONLY_CLOUD_AREA_INDICATOR_TEMPLATE="cost-summary-and-indicator-share-export-template-single-cloud-area";
    private static String ALL_CLOUD_APP_TEMPLATE="cost-summary-and-app-share-export-template";
    private static String ONLY_CLOUD_APP_TEMPLATE="cost-summary-and-app-share-export-template-single-cloud";
    private static String ONLY_CLOUD_AREA_APP_TEMPLATE="cost-summary-and-app-share-export-template-single-cloud-area";
    /**
     * Type selectors passed to getPathName, which compares them ignoring case.
     */
    private static String APP="app";
    private static String INDICATOR="indicator";



    /**
     * Picks the template from the dimension type and the cloud and area filters, where null counts
     * as empty. An empty cloud chooses the all-clouds template whatever the area is. For example,
     * type "indicator" with cloud "abc" and no area gives the single-cloud indicator template, and
     * with area "prod" it gives the single-cloud-area one.
     */
    private String getPathName(String type,CloudAreaQueryParams params) {
        if (APP.equalsIgnoreCase(type)) {
            if (StringUtils.isEmpty(params.getCloud())) {
                return ALL_CLOUD_APP_TEMPLATE;
            } else if (StringUtils.isNotEmpty(params.getCloud()) && StringUtils.isNotEmpty(params.getArea())) {
                return ONLY_CLOUD_AREA_APP_TEMPLATE;
            } else if (StringUtils.isNotEmpty(params.getCloud()) && StringUtils.isEmpty(params.getArea())) {
                return ONLY_CLOUD_APP_TEMPLATE;
            }
        } else if (INDICATOR.equalsIgnoreCase(type)) {
            if (StringUtils.isEmpty(params.getCloud())) {
                return ALL_CLOUD_INDICATOR_TEMPLATE;
            } else if (StringUtils.isNotEmpty(params.getCloud()) && StringUtils.isNotEmpty(params.getArea())) {
                return ONLY_CLOUD_AREA_INDICATOR_TEMPLATE;
            } else if (StringUtils.isNotEmpty(params.getCloud()) && StringUtils.isEmpty(params.getArea())) {
                return ONLY_CLOUD_INDICATOR_TEMPLATE;
            }
        }
        // Reached only when the type matches neither constant, because for a matched type the
        // three cloud/area branches cover every combination.
        throw new RuntimeException("未获取到合适的导出模板。");
    }

        /**
         * Exports the indicator dimension through a template. The download name is built from
         * tenant, year and month, e.g. "indicatorBill-t1-Y-M.xlsx". It differs from the template
         * name, which comes from getPathName.
         */
        @Override
    public Object getIndicatorDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        // Unchecked cast of the service result; element types are not checked here, only where the
        // template fill reads them.
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getIndicatorDimensionList(params).getData();
        String contentType = "application/octet-stream";
        String fileName = String.format("indicatorBill-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
                );
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        // The body is served as a binary attachment under the built file name.
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        // Under the CORS rules, browser scripts on another origin can read Content-Disposition,
        // and so the file name, only when this header lists it.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");
        // The position in this list is the sheet index in getExcelBytes: the summary map goes to
        // sheet 0 and the detail rows go to sheet 1.
        List<Object> datas = new ArrayList<>();
        datas.add(getSummaryDate(params));
        datas.add(dataList);
        String pathName = getPathName(OMCostAccountingAnalysisListReportServiceImpl.INDICATOR, params);
        return getExcelBytes(datas,pathName);
    }


    /**
     * Exports indicator rows grouped by product type through the column builder, with no template;
     * the helper sets the response headers.
     */
    @Override
    public Object getIndicatorDimensionByProductTypeExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getIndicatorDimensionListByProductType(params).getData();

        String fileName = String.format("indicatorBillByProductType-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
        );

        return getIndicatorExcelBytesByProductType(dataList,  fileName);
    }

    /**
     * Like the indicator export, but the summary totals come from the resource-cost query. The
     * template is still chosen with the INDICATOR type.
     */
    @Override
    public Object getResourceIndicatorDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getResourceIndicatorDimensionList(params).getData();
        String contentType = "application/octet-stream";
        String fileName = String.format("resourceIndicatorBill-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
        );
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        List<Object> datas = new ArrayList<>();
        datas.add(getResourceSummaryDate(params));
        datas.add(dataList);
        String pathName = getPathName(OMCostAccountingAnalysisListReportServiceImpl.INDICATOR, params);
        return getExcelBytes(datas,pathName);
    }


    /**
     * Fills a classpath template and returns the resulting workbook bytes. The parameter is the
     * template base name, not the download name. Element i of the list fills sheet i, each with a
     * Custemhandler write handler registered.
     */
    private byte[] getExcelBytes(List<Object> dataList,String fileName)throws Exception {
        byte[] result = null;
        ExcelWriter excelWriter = null;
        String fileName2 = fileName+".xlsx";
        try{
            // The template is loaded through the class loader, so the name is resolved from the
            // classpath root. Both streams are closed when this block ends.
            try(InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(fileName2);
                ByteArrayOutputStream baos = new ByteArrayOutputStream()){
                excelWriter = EasyExcel.write(baos).withTemplate(inputStream).build();
                for (int i = 0; i < dataList.size(); i++) {
                    // In EasyExcel's fill, a map fills the template's single placeholders, while a
                    // list repeats the list placeholders row by row.
                    excelWriter.fill(dataList.get(i), EasyExcel.writerSheet(i)
                                    .registerWriteHandler(new Custemhandler())
                            .build());
                }
                // finish writes the workbook into the byte stream, so it must come before
                // toByteArray or the bytes would be incomplete.
                excelWriter.finish();
                result = baos.toByteArray();
            }
        }
        finally {
            // Runs whenever a writer was built, including when a fill throws, so the writer is
            // finished on every exit path.
            if(excelWriter!=null){
                excelWriter.finish();
            }
        }
        return result;
    }



    /**
     * Builds a single-sheet indicator workbook whose columns follow the addColumn order, with
     * titles looked up by message key. Multi-key columns format their values with the given
     * pattern, e.g. indicatorId "I1" and indicatorName "CPU" give "I1/CPU", and tenantName "T"
     * with tenantId "t1" gives "T(t1)".
     */
    private byte[] getIndicatorExcelBytesByProductType(List<Map<String, Object>> dataList, String fileName) throws Exception {

        String contentType = "application/octet-stream";
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("indicatorBillExcelSheetName"));
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnIndicatorName")).setDataMappingKeys(new String[]{"indicatorId", "indicatorName"}, "%s/%s");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnCloudName")).setDataMappingKey("cloudName");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnAreaName")).setDataMappingKey("areaName");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumntenantName")).setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnproductTypeName")).setDataMappingKeys(new String[]{"productTypeName", "productTypeCode"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnAppName")).setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnCost")).setDataMappingKey("cost");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnUnitCost")).setDataMappingKey("unitCost");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnChargeUnitName")).setDataMappingKey("chargeUnitName");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnUsageAmount")).setDataMappingKey("sellUsageAmount");
        sheetSetting.addColumn(I18nUtils.getMessage("indicatorBillExcelColumnGroupTotalCost")).setDataMappingKey("groupTotalCost");
        sheetSetting.setDatas(dataList);
        // Title row style: white text on dark teal, in the named font at size 12.
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the written
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Same construction as the indicator variant, but with application message keys and with
     * tenant, product type and app leading the cloud, area and indicator columns.
     */
    private byte[] getAppExcelBytesByProductType(List<Map<String, Object>> dataList, String fileName) throws Exception {

        String contentType = "application/octet-stream";
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("applicationBillExcelSheetName"));
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumntenantName")).setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnproductTypeName")).setDataMappingKeys(new String[]{"productTypeName", "productTypeCode"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnAppName")).setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnCloudName")).setDataMappingKey("cloudName");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnAreaName")).setDataMappingKey("areaName");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnIndicatorName")).setDataMappingKeys(new String[]{"indicatorId", "indicatorName"}, "%s/%s");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnCost")).setDataMappingKey("cost");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnUnitCost")).setDataMappingKey("unitCost");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnChargeUnitName")).setDataMappingKey("chargeUnitName");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnUsageAmount")).setDataMappingKey("sellUsageAmount");
        sheetSetting.addColumn(I18nUtils.getMessage("applicationBillExcelColumnGroupTotalCost")).setDataMappingKey("groupTotalCost");
        sheetSetting.setDatas(dataList);
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        bos.close();
        return bos.toByteArray();
    }


    /**
     * Summary for the indicator and app exports: per-cloud totals from the summary service,
     * reshaped into template placeholders.
     */
    private  Map<String, Object> getSummaryDate(CloudAreaRUConsumerCostQueryParams params) {
        Map<String,Object> summaryList = iomCostAccountingSummaryService.getEachCloudTotalCost(params);
        return generateSummaryData(params,summaryList);
    }

    /**
     * Same as getSummaryDate but over resource-cost totals.
     */
    private  Map<String, Object> getResourceSummaryDate(CloudAreaRUConsumerCostQueryParams params) {
        Map<String,Object> summaryList = iomCostAccountingSummaryService.getResourceEachCloudTotalCost(params);
        return generateSummaryData(params,summaryList);
    }

    /**
     * Turns the summary service result into the flat key map of the summary sheet. It expects
     * "groupCloud" to hold, for each capitalized cloud name, one cost map per area key, and
     * "total" to hold the overall costs. The keys written must match the placeholders of the
     * template chosen by getPathName.
     */
    private Map<String, Object> generateSummaryData(CloudAreaRUConsumerCostQueryParams params,Map<String,Object> summaryList){
        Map<String, Map<String, Object>>  groupCloudMap = (Map)summaryList.get("groupCloud");

        Map<String, Object> totalCostMap = (Map)summaryList.get("total");
        Map<String,Object> result  = new HashMap();
        // Plain concatenation with no padding, e.g. year "Y" and month "M" give "Y-M".
        result.put("date" , params.getYear() + "-"+params.getMonth());
        // Tenant label in the form "name(tenantId)", with the name looked up through the
        // ISVInfoProvider singleton.
        result.put("isv", ISVInfoProvider.getInstance().getTenantInfo(params.getTenantId()).getName()+"("+params.getTenantId()+")");
        // 汇总总成本
        result.put("total_cost", totalCostMap.get("totalCost"));
        result.put("cloudResource_total_cost", totalCostMap.get("cloudResourcesCost"));
        result.put("share_total_cost", totalCostMap.get("shareCost"));
        // ["prod", "test"]
        List<String> areaFieldList = Arrays.asList("prod", "test");

        // With a cloud filter, keys carry only the area, e.g. "cloudResource_prod_cost". Without
        // one, they carry cloud and area, e.g. "cloudResource_abc_test_cost".
        if(StringUtils.isNotEmpty(params.getCloud())){
            result.put("cloudName", I18nUtils.getCloudI18nName(params.getCloud()));
            String cloudResourceKey = "cloudResource_%s_cost";
            String shareKey = "share_%s_cost";
            // groupCloud is keyed by the capitalized cloud name. If that cloud is absent, only the
            // totals and cloudName are written.
            Map<String, Object> cloudData = groupCloudMap.get(UsageCloud.capitalize(params.getCloud()));
            if (cloudData != null) {
                for(String area: areaFieldList){
                    // Skips each area for which isOnlyCurrentArea returns true.
                    if(params.isOnlyCurrentArea(area)){
                        continue;
                    }
                    // Assumes every listed area is present as a map under the cloud; a missing one
                    // makes the chained get fail with a null reference.
                    result.put(String.format(cloudResourceKey,area),((Map)cloudData.get(area)).get("cloudResourcesCost"));
                    result.put(String.format(shareKey,area),((Map)cloudData.get(area)).get("shareCost"));
                }
            }
        }else{
            String cloudResourceKey = "cloudResource_%s_%s_cost";
            String shareKey = "share_%s_%s_cost";
            groupCloudMap.forEach((k,v)->{
                // Cloud keys are lowercased for the placeholder names, e.g. "Abc" becomes "abc".
                String cloud = k.toLowerCase();
                for(String area: areaFieldList){
                    // An empty area filter fills both areas; otherwise only the area matching it,
                    // ignoring case, is filled.
                    if(StringUtils.isEmpty(params.getArea())||params.getArea().equalsIgnoreCase(area)){
                        result.put(String.format(cloudResourceKey,cloud,area),((Map)v.get(area)).get("cloudResourcesCost"));
                        result.put(String.format(shareKey,cloud,area),((Map)v.get(area)).get("shareCost"));
                    }
                }
            });
        }

        return result;
    }


    /**
     * Exports the app dimension through a template: the summary goes to sheet 0, the app rows to
     * sheet 1, and the template is picked with the APP type.
     */
    @Override
    public Object getAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getAppDimensionList(params).getData();

        String contentType = "application/octet-stream";
        String fileName = String.format("applicationBill-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
        );
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");
        List<Object> datas = new ArrayList<>();
        datas.add(getSummaryDate(params));
        datas.add(dataList);
        String pathName = getPathName(OMCostAccountingAnalysisListReportServiceImpl.APP, params);
        return getExcelBytes(datas,pathName);
    }

    /**
     * Exports app rows grouped by product type through the column builder; headers are set in the
     * helper.
     */
    @Override
    public Object getAppDimensionByProductTypeExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getAppDimensionListByProductType(params).getData();

        String fileName = String.format("applicationBillByProductType-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
        );
        return getAppExcelBytesByProductType(dataList,  fileName);
    }

    /**
     * App dimension export whose summary comes from the resource-cost totals; the template is
     * chosen as for the app export.
     */
    @Override
    public Object getResourceAppDimensionExcel(@NotNull @Valid CloudAreaRUConsumerCostQueryParams params) throws Exception {
        List<Map<String, Object>> dataList = (List) iomCostAccountingAnalysisService.getResourceAppDimensionList(params).getData();

        String contentType = "application/octet-stream";
        String fileName = String.format("resourceApplicationBill-%s-%s-%s.xlsx",
                params.getTenantId(),
                params.getYear(),
                params.getMonth()
        );
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");
        List<Object> datas = new ArrayList<>();
        datas.add(getResourceSummaryDate(params));
        datas.add(dataList);
        String pathName = getPathName(OMCostAccountingAnalysisListReportServiceImpl.APP, params);
        return getExcelBytes(datas,pathName);
    }

    /**
     * Builds a two-sheet workbook of income and expenses per month. The first sheet holds three
     * rows per cloud-area; the second holds two rows per cloud-area and indicator. Both sheets
     * share the month columns for the requested range, and the download name carries the isv
     * value.
     */
    @Override
    public Object getIncomeAndExpensesListExcel(@NotNull @Valid ISVCloudResourcesCostPageableQueryParams params) throws Exception {
        String contentType = "application/octet-stream";
        String fileNameFormat = "IncomeAndExpenditureAnalysis-%s.xlsx";
        String fileName = String.format(fileNameFormat, params.getIsv());
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        // 列表key
        Map<String, String> listKeyMap = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps this order for the row triplet. The values are fixed Chinese row
        // labels that are not passed through I18nUtils.
        listKeyMap.put("usageCost", "分摊收入");
        listKeyMap.put("resourceCost", "资源成本");
        listKeyMap.put("income", "净收入");

        // 明细key
        Map<String, String> detailKeyMap = new LinkedHashMap<String, String>();
        detailKeyMap.put("usageAmount", "当月调用数");
        detailKeyMap.put("cost", "费用总计");

        // excel构造
        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        //第一张sheet 汇总列表
        DWExcelSheetSetting listSheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("costAnalysisListExcelSheetName"));
        // 表头标题构造
        listSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnCloudName")).setDataMappingKey("cloudName");
        listSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnAreaName")).setDataMappingKey("areaName");
        listSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnItemName")).setDataMappingKey("itemName");
        // 月份标题构造
        List<String> monthList = OMCostAccountingAnalysisServiceImpl.getMonthBetweenDate(params.getYearMonthBegin(), params.getYearMonthEnd());
        for(String month:monthList){
            // The summary sheet's month columns are numeric; the detail sheet's are not, and its
            // values are stored as strings.
            listSheetSetting.addColumn(month).setNumericType().setDataMappingKey(month);
        }
        // 列表数据
        Map<String, List<Map<String, Object>>> listDataMap = (Map) iomCostAccountingAnalysisService.getIncomeAndExpensesList(params).getData();
        List<Map<String, Object>> excelListDataList = new ArrayList<Map<String, Object>>();
        listDataMap.forEach((cloudArea, list)->{
            // Keys are "cloud-area", e.g. "abc-prod" gives cloud "abc" and area "prod". A key
            // without "-" makes index 1 throw ArrayIndexOutOfBoundsException.
            String[] cloudAreaArray = cloudArea.split("-");
            listKeyMap.forEach((key, value)->{
                Map<String, Object> excelData= new HashMap<String, Object>();
                // The row is added before it is filled; because the list holds the same map
                // object, later puts still show up in it.
                excelListDataList.add(excelData);

                excelData.put("cloudName", getCloudName(cloudAreaArray[0]));
                excelData.put("areaName", I18nUtils.getAreaI18nName(cloudAreaArray[1]));
                excelData.put("itemName", value);
                // For each month record, the field named by the current item key (usageCost,
                // resourceCost or income) is stored under that record's yearMonth.
                for(Map<String, Object> monthData : list){
                    excelData.put((String)monthData.get("yearMonth"), monthData.get(key));
                }

            });
        });
        listSheetSetting.setDatas(excelListDataList);
        // 标题样式
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        listSheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);
        // 第二张sheet 汇总明细
        DWExcelSheetSetting detailSheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("costAnalysisDetailExcelSheetName"));
        // 表头标题构造
        detailSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnCloudName")).setDataMappingKey("cloudName");
        detailSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnAreaName")).setDataMappingKey("areaName");
        detailSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnResourceName")).setDataMappingKeys(new String[]{"resourceId", "resourceName"}, "%s(%s)");
        detailSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnUnitName")).setDataMappingKey("chargeUnit");
        detailSheetSetting.addColumn(I18nUtils.getMessage("costAnalysisExcelColumnItemName")).setDataMappingKey("itemName");
        // 月份标题构造
        for(String month:monthList){
            detailSheetSetting.addColumn(month).setDataMappingKey(month);
        }
        //明细数据
        Map<String, Object> detailResult = (Map) iomCostAccountingAnalysisService.getIncomeAndExpensesDetailsList(params).getData();
        // Detail data is nested as cloud-area, then indicator, then monthly records.
        Map<String, Map<String, List<Map<String, Object>>>> detailDataMap = (Map<String, Map<String, List<Map<String, Object>>>>)detailResult.get("cloudAreaIndicatorResultMap");
        List<Map<String, Object>> excelDetailDataList = new ArrayList<Map<String, Object>>();
        detailDataMap.forEach((cloudArea, indicatorList)->{
            String[] cloudAreaArray = cloudArea.split("-");
            indicatorList.forEach((indicator, list)->{
                detailKeyMap.forEach((key, value)->{
                    Map<String, Object> excelData= new HashMap<String, Object>();
                    excelDetailDataList.add(excelData);

                    excelData.put("cloudName", getCloudName(cloudAreaArray[0]));
                    excelData.put("areaName", I18nUtils.getAreaI18nName(cloudAreaArray[1]));
                    excelData.put("itemName", value);
                    for(Map<String, Object> indicatorData : list){
                        // putIfAbsent keeps the resource identity and charge unit from the first
                        // record of the indicator's list.
                        excelData.putIfAbsent("resourceId", indicatorData.get("resourceId"));
                        excelData.putIfAbsent("resourceName", indicatorData.get("resourceName"));
                        excelData.putIfAbsent("chargeUnit", indicatorData.get("chargeUnitName"));
                        // toString throws a NullPointerException if a record lacks the current
                        // item key's value.
                        excelData.put((String)indicatorData.get("yearMonth"), indicatorData.get(key).toString());
                    }

                });
            });
        });
        detailSheetSetting.setDatas(excelDetailDataList);
        // 样式
        detailSheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);
        // 写出
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Resolves the cloud part of a cloud-area key. Known clouds get their localized name, the
     * "total" entry gets the localized total label, and anything else gets an empty string.
     */
    private String getCloudName(String cloud){
        if(UsageCloud.getCloudList().contains(cloud)){
            return I18nUtils.getCloudI18nName(cloud);
        }
        if("total".equals(cloud)){
            return I18nUtils.getMessage("costAnalysisExcelColumnTotalName");
        }
        return "";
    }
}
