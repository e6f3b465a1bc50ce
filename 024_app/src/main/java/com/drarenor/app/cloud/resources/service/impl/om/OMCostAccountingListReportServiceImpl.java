/*
 * Exports cost accounting lists as xlsx downloads. Each public method checks authority first, then
 * forces page 1 with a page size of 99999 so the list service returns everything in one page. The
 * rows then go to createExcel with a flag that chooses indicator or resource columns. createExcel
 * sets download headers on the current DWServiceContext, lays out localized columns that map row
 * keys to cell text, and returns the workbook as a byte array.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingService;
import com.drarenor.app.cloud.resources.service.pojo.cost.AllResourceCloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;

public class OMCostAccountingListReportServiceImpl implements IOMCostAccountingListReportService {

    @Autowired
    private IOMCostAccountingService costAccountingService;

    @Override
    public Object getExcel(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception {
        // Only Drarenor users may export; the authority check runs before any data is read.
        AuthorizationUtils.checkDrarenorUserAuthority();
        // 全查
        params.setPageNumber(1);
        // The export holds at most 99999 rows, since only this first page is requested.
        params.setPageSize(99999);

        DWPaginationListMapServiceResult dataResult =
                this.costAccountingService.getList(params);
        // false keeps the indicator column, keyed by indicatorId and indicatorName.
        return createExcel(params, dataResult.getData(),false);
    }

    @Override
    public Object getResourceExcel(@NotNull @Valid AllResourceCloudAreaCostAccountingQueryParams params) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // 全查
        params.setPageNumber(1);
        params.setPageSize(99999);

        DWPaginationListMapServiceResult dataResult =
            this.costAccountingService.getResourceList(params);
        // The all-resource params are accepted as CloudAreaCostAccountingQueryParams because they
        // are a subtype of it; createExcel reads only ISV, year and month from them.
        return createExcel(params, dataResult.getData(),true);
    }

    /**
     * resorce switches the indicator column between resource keys and indicator keys; every other
     * column is shared.
     */
    private byte[] createExcel(CloudAreaCostAccountingQueryParams params,List<Map<String, Object>> dataList,boolean resorce) throws Exception {
        String contentType = "application/octet-stream";
        String isv = params.getISV();
        int year = params.getYear();
        int month = params.getMonth();
        String fileNameFormat = "cost-%s-%s-%s.xlsx";
        // Year and month are formatted with %s, so there is no zero padding: ISV A1 with month 5
        // gives cost-A1-<year>-5.xlsx, and a null ISV becomes All.
        String fileName = String.format(
                fileNameFormat,
                (isv == null) ? "All" : isv,
                year, month
        );

        // The headers go into the response header map of the current service context, marking the
        // returned bytes as an attachment named fileName.
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        // Exposing Content-Disposition under CORS rules lets browser code on another origin read
        // the file name.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        // The sheet name uses the same All fallback and the same year and month as the file name.
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(
                I18nUtils.getMessage(
                        "costAccountListExcelSheetName",
                        (isv == null) ? "All" : isv,
                        year,
                        month
                )
        );

        // Several keys fill one cell through the format string, so year and month become
        // year-month. The later name(id) columns work the same way.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnAccountMonth"))
                .setDataMappingKeys(new String[]{"year", "month"}, "%s-%s");

        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnTenantName"))
                .setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnAppName"))
                .setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnCloudName"))
                .setDataMappingKey("cloudName");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnAreaName"))
                .setDataMappingKey("areaName");

        // Cost shows two decimals, while unit cost and unit sell keep eight.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnPreCostName"))
                .setDataMappingKey("cost").setCellDataFormat("#,##0.00");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnUnitCostName"))
                .setDataMappingKey("unitCost").setCellDataFormat("#,##0.00000000");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnUnitSellName"))
                .setDataMappingKey("unitSell").setCellDataFormat("#,##0.00000000");

        // Charge unit codes, including the CU-prefixed ones that are not among getUsageUnitList's
        // ten units, are shown by their localized name; any other value appears as ???.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnChargeUnitName"))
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


        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnISVName"))
                .setDataMappingKeys(new String[]{"isvName", "isv"}, "%s(%s)");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnResourceTypeName"))
                .setDataMappingKey("resourceTypeName");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnTenantTypeName"))
                .setDataMappingKey("tenantTypeName");

        // Both branches reuse the same indicator header. The resource branch prints resourceId
        // before resourceName, so id R1 with name Disk gives R1(Disk).
        if (resorce){
            sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnIndicatorName"))
                    .setDataMappingKeys(new String[]{"resourceId", "resourceName"}, "%s(%s)");
        }else{
            sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnIndicatorName"))
                    .setDataMappingKeys(new String[]{"indicatorId", "indicatorName"}, "%s(%s)");
        }

        // The parent indicator column appears in both layouts.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnPrimaryIndicatorName"))
                .setDataMappingKeys(new String[]{"parentIndicatorId", "parentIndicatorName"}, "%s(%s)");

        // Usage amount is shown as a whole number with thousands separators.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnUsageAmountName"))
                .setDataMappingKey("usageAmount").setCellDataFormat("#,##0");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnModifyReason"))
                .setDataMappingKey("modifyReason");

        // Rows are attached after all columns are defined, and each map must supply the keys named
        // above.
        sheetSetting.setDatas(dataList);

        short titleFontColor = IndexedColors.WHITE.getIndex();
        short titleBackgroundColor = IndexedColors.DARK_TEAL.getIndex();
        // Header styling: 12-point font with white text on dark teal.
        sheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);

        // The whole workbook is built in memory and returned as bytes rather than streamed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        excelBuilder.create().write(bos);
        bos.close();
        byte[] bytes = bos.toByteArray();

        return bytes;
    }
}
