/*
 * Exports the cost-establishment list that matches the page's tenant, year and month conditions as
 * an Excel byte array. getExcel checks internal-user authority and loads the rows through the cost
 * management service's getList. It adds the display fields isvName and yearMonth to every row in
 * place, then passes the rows to createExcel. createExcel sets download headers with a fixed,
 * URL-encoded file name, maps nine columns to row keys, unwraps each DWDataRow to its data map and
 * serializes the workbook into memory.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVCostManagementListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCostManagementService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * 成本建立 -- 報表
 *
 */
public class OMISVCostManagementListReportServiceImpl implements IOMISVCostManagementListReportService {

    /**
     * Source of the cost rows; its getList result must hold a DWDataSet.
     */
    @Autowired
    private IOMISVCostManagementService costManagementService;

    /**
     * 取得成本建立列表Excel (成本建立頁面上對應條件)
     * @param params 前端頁面上查詢條件
     * @return 要匯出的檔案內容
     * @throws Exception 取數據過程拋出的異常
     */
    @Override
    public Object getExcel(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception {
        // 檢查當前登入使用者是否為內部員工身份
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 取對應條件結果集
        DWServiceResult dataResult = costManagementService.getList(params);
        // The cast requires getList to return a DWDataSet. Only the rows of its primary table are
        // exported.
        DWDataSet dataSet = (DWDataSet)dataResult.getData();
        DWDataRowCollection row = dataSet.getTables().getPrimaryTable().getRows();

        //set tenant name
        // Rows are edited in place before export: each gets the name of its own tenant
        // and a "year-month" text, e.g. year 2023 and month 5 give "2023-5".
        row.forEach((r) -> {
            // The tenant name is looked up for each row by that row's own isv id through the
            // ISVInfoProvider singleton. The row's data map is changed directly, so the added keys
            // go straight to the export.
            r.getData().put("isvName", ISVInfoProvider.getInstance().getTenantInfo((String) r.getData().get("isv")).getName());
            r.getData().put("yearMonth", r.getData().get("year") + "-" + r.getData().get("month"));
        });

        // 依序將其Column增加至Excel對應的Column
        return createExcel(params, row.stream().collect(Collectors.toList()));
    }

    /**
     * 產生要匯出的Excel
     * @param queryParams 用於查詢的條件(可用於設置Excel的檔名)
     * @param datas 用於輸出的數據結果
     * @return 返回Excel檔案對應的byte陣列
     * @throws Exception 產生Excel過程拋出的異常
     */
    private byte[] createExcel(CloudAreaISVCostQueryParams queryParams, List<DWDataRow> datas) throws Exception {
        // 報表基礎設定
        String contentType = "application/octet-stream";
        // The name is fixed and does not depend on the query conditions.
        String fileName = "成本建立导出.xlsx";

        // 將產生Excel所需設定至 Context Header 中

        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        // URLEncoder percent-encodes the non-ASCII file name as UTF-8 bytes, so the header value
        // stays ASCII.
        responseHeader.put("Content-disposition", "attachment;filename=" + URLEncoder.encode(fileName,"UTF-8"));
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        // 報表工具
        DWExcelBuilder excelBuilder = new DWExcelBuilder();

        // 將其Sheet與Column產生至報表工具中
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("costEstablishExcelSheetName"));
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnYearMonth")).setDataMappingKey("yearMonth");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnTenant")).setDataMappingKey("isvName");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnTenantId")).setDataMappingKey("isv");
        // Unlike isvName and yearMonth, the keys cloudIdAndName and areaIdAndName are not added in
        // this class. They have to be present in the rows the service returns.
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnCloudName")).setDataMappingKey("cloudIdAndName");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnAreaName")).setDataMappingKey("areaIdAndName");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnIndicatorId")).setDataMappingKey("indicatorId");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnIndicatorName")).setDataMappingKey("indicatorName");
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnChargeUnit")).setDataMappingKey("chargeUnit");
        // Unit cost keeps three decimals, e.g. 1234.5 appears as 1,234.500.
        sheetSetting.addColumn(I18nUtils.getMessage("costEstablishExcelColumnUnitCost")).setDataMappingKey("unitCost").setCellDataFormat("#,##0.000");

        // 將數據結果設置至報表工具中
        sheetSetting.setDatas(datas.stream().map(DWDataRow::getData).collect(Collectors.toList()));

        // 設置標題字型跟背景
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        // Same title style as the other cost exports: size-12 white text on dark teal.
        sheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);

        // 將Excel輸出至Bytestream中
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        // Closing the in-memory stream has no effect, and its bytes stay readable.
        bos.close();

        return bos.toByteArray();
    }
}
