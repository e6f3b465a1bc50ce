/*
 * Builds an Excel workbook of per-app shared cloud costs for one tenant and month and returns it
 * as a byte array, after setting download headers on the current service context. Column headers
 * are localized messages, and each column is bound to a key in the row maps. The rows come from
 * the config service's getDetailDatas; each row's nested "datas" map is flattened into top-level
 * keys that match the column keys, with absent cloud keys filled with zero. Columns are declared
 * first, then data and title style are attached, and finally the workbook is written to memory.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesConfigReportService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesConfigService;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

public class OMISVCloudResourcesConfigReportServiceImpl implements IOMISVCloudResourcesConfigReportService {

    @Autowired
    private IOMISVCloudResourcesConfigService iomisvCloudResourcesConfigService;

    /**
     * These must equal the "cloud/area" keys that getDetailDatas builds with "%s/%s". A column
     * only fills when the text matches exactly; costs under any other cloud/area key count toward
     * "total" but get no column of their own.
     */
    private static String ALIYUN_PROD = "aliyun/prod";
    private static String HUAWEI_PROD = "huawei/prod";
    private static String AZURE_PROD = "azure/prod";

    @Override
    public Object getExcel(@NotNull String isv, @NotNull String yearMonth) throws Exception {
        String contentType = "application/octet-stream";
        String fileNameFormat = "CloudResourcesShareCost-%s-%s.xlsx";
        // For example, isv "t1" and yearMonth "202403" give
        // CloudResourcesShareCost-t1-202403.xlsx.
        String fileName = String.format(fileNameFormat, isv, yearMonth);
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        // Exposing Content-Disposition lets browser scripts on another origin read the file name.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");
        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("CloudResourcesShareCostListExcelSheetName"));
        // Each of the two first columns joins two fields through "%s(%s)", so name "Shop" with id
        // "s001" shows as Shop(s001).
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnTenant"))
                .setDataMappingKeys(new String[]{"isvName", "isv"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnAPP"))
                .setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnTotalCost")).setNumericType().setDataMappingKey("total");
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnAliProd")).setNumericType().setDataMappingKey(ALIYUN_PROD);
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnHWProd")).setNumericType().setDataMappingKey(HUAWEI_PROD);
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnAzureProd")).setNumericType().setDataMappingKey(AZURE_PROD);
        sheetSetting.addColumn(I18nUtils.getMessage("CloudResourcesShareCostListExcelColumnAliToHW")).setNumericType().setDataMappingKey("aliToHw");
        // Each element is one isv/app pair, with its cost figures nested under "datas".
        List<Map<String, Object>> dataList = (List) iomisvCloudResourcesConfigService.getDetailDatas(isv, yearMonth).getData();
        List<Map<String, Object>> reportList = new ArrayList<>();
        //获取云厂商各区域数据后展开
        List<String> cloudKeyList = Arrays.asList("total", ALIYUN_PROD, HUAWEI_PROD, AZURE_PROD, "aliToHw");
        for (Map<String, Object> data : dataList) {
            Map<String, Object> cloudData = (Map<String, Object>) data.get("datas");
            Map<String, Object> dataMap = new HashMap<>();
            reportList.add(dataMap);
            for (String cloudKey : cloudKeyList) {
                dataMap.put("isv", data.get("isv"));
                dataMap.put("isvName", data.get("isvName"));
                dataMap.put("appId", data.get("appId"));
                dataMap.put("appName", data.get("appName"));
                // A missing key becomes zero so every numeric column has a value. For example, an
                // app that only has aliyun/prod cost gets 0 for huawei/prod, azure/prod and
                // aliToHw.
                dataMap.put(cloudKey, cloudData.containsKey(cloudKey) ? (BigDecimal) cloudData.get(cloudKey) : BigDecimal.ZERO);
            }
        }
        sheetSetting.setDatas(reportList);
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        // The title row uses the given font name at size 12, with white text on dark teal.
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // create() builds the workbook only now, after all columns, data and style are set.
        excelBuilder.create().write(bos);
        bos.close();
        return bos.toByteArray();
    }
}
