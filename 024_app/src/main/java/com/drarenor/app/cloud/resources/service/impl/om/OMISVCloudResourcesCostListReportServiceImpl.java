/*
 * Builds an Excel export of cloud resource cost rows and returns it as a byte array, for
 * operations staff only. getExcel checks the caller's authority, rewrites the paging on the query
 * so that one large page comes back from the cost service, and hands the row maps to createExcel.
 * createExcel builds the download file name from the query's isv and year-month range and puts
 * download headers into the current service context's response header map. It then defines the
 * sheet's eight columns by data-mapping key and writes the workbook into memory.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * 雲端資源成本清單報表
 */
public class OMISVCloudResourcesCostListReportServiceImpl implements IOMISVCloudResourcesCostListReportService {

    /**
     * Supplies the cost rows; each row map must carry the keys mapped to columns in createExcel.
     */
    @Autowired
    private IOMISVCloudResourcesCostService iomisvCloudResourcesCostService;

    @Autowired
    private MessageSource messageSource;

    /**
     * The returned Object is the byte array built by createExcel.
     */
    @Override
    public Object getExcel(@NotNull ISVCloudResourcesCostPageableQueryParams queryParams) throws Exception {
        //驗證是否為維運人員
        AuthorizationUtils.checkDrarenorUserAuthority();

        //取得大宗數據來匯出
        queryParams.setPageNumber(1);
        // Page 1 with a size of 99999 fetches the filtered result in one call, so at most 99999
        // rows reach the file. The caller's queryParams object is changed in place.
        queryParams.setPageSize(99999);
        DWPaginationListMapServiceResult dataResult = iomisvCloudResourcesCostService.getList(queryParams);
        // The cast expects the paged result's data to be a list of row maps keyed by yearMonth,
        // isv, cloud, area, cost, orderAmount, memo and isvName.
        List<Map<String, Object>> datas = (List)(dataResult.getData());

        return createExcel(queryParams, datas);
    }

    private byte[] createExcel(ISVCloudResourcesCostPageableQueryParams queryParams, List<Map<String, Object>> datas) throws Exception {
        String contentType = "application/octet-stream";
        String fileName = "cloudResourcesCost";
        // Each part is appended only when it is non-null and non-empty. For example, an isv of
        // "T1" with no year-month range gives "cloudResourcesCost-T1.xlsx".
        if(queryParams.getIsv() != null && !queryParams.getIsv().isEmpty()) {
            fileName += ("-" + queryParams.getIsv());
        }
        if(queryParams.getYearMonthBegin() != null && !queryParams.getYearMonthBegin().isEmpty()) {
            fileName += ("-" + queryParams.getYearMonthBegin());
        }
        if(queryParams.getYearMonthEnd() != null && !queryParams.getYearMonthEnd().isEmpty()) {
            fileName += ("-" + queryParams.getYearMonthEnd());
        }
        fileName += ".xlsx";
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        // Under CORS a browser script on another origin can read Content-Disposition, and with it
        // the file name, only when that header is exposed.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();

        // Sheet and column titles come from I18nUtils message keys. The order of addColumn calls
        // is the column order in the file.
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage("cloudResourcesCostListExcelSheetName"));
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnYearMonth")).setDataMappingKey("yearMonth");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnTenantId")).setDataMappingKey("isv");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnCloudName")).setDataMappingKey("cloud");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnAreaName")).setDataMappingKey("area");
        // Cost and order amount show two decimals with thousands separators, e.g. 1234.5 appears
        // as 1,234.50.
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostCostListExcelColumnAreaName")).setDataMappingKey("cost").setCellDataFormat("#,##0.00");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostCostListExcelColumnOrderAmountName")).setDataMappingKey("orderAmount").setCellDataFormat("#,##0.00");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnMemoName")).setDataMappingKey("memo");
        sheetSetting.addColumn(I18nUtils.getMessage("cloudResourcesCostListExcelColumnTenantName")).setDataMappingKey("isvName");

        sheetSetting.setDatas(datas);

        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        // Styles the title row: font name, size 12, white text on a dark teal background.
        sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the written
        // bytes afterwards.
        bos.close();

        byte[] bytes = bos.toByteArray();

        return bytes;
    }

}
