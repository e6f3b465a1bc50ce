/*
 * Produces an Excel download of ISV usage amounts. getExcel checks authority, asks the
 * usage-amount service for the list as one large page, and hands the rows to createExcel.
 * createExcel sets download headers on the current service context and describes one sheet with a
 * print-time row, column mappings and a title style. It returns the finished workbook as a byte
 * array.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountListReportService;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountService;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class OMISVUsageAmountListReportServiceImpl implements IOMISVUsageAmountListReportService {

	@Autowired
	private MessageSource messageSource;
	@Autowired
	private IOMISVUsageAmountService iomisvUsageAmountService;

	/**
	 * The params object is changed in place, so the caller sees page 1 and the large page size
	 * afterwards.
	 */
	@Override
	public Object getExcel(ISVUsageAmountPageableQueryParams params) throws Exception {

		AuthorizationUtils.checkDrarenorUserAuthority();

		// 报表一次取出全部资料
		params.setPageNumber(1);// 页码
		// The report holds at most 99999 rows, the size of this single page.
		params.setPageSize(99999);// 每页多少笔
		// 取得后台资料
		DWPaginationListMapServiceResult dataResult = this.iomisvUsageAmountService.getList(params);

		// 建立Excel
		return this.createExcel(params, dataResult.getData());
	}

	/**
	 * The file name is "ISV指标用量", then a 14-digit yyyyMMddHHmmss timestamp in Asia/Shanghai time,
	 * then ".xlsx", URL-encoded as UTF-8 for the Content-disposition header.
	 * Access-Control-Expose-Headers lets browser scripts read that header on cross-origin
	 * responses. Each column binds a localized header to keys of the row maps. Multi-key columns
	 * fill a format string, so isvName "Foo" and isv "F01" give "Foo(F01)". The unit column turns
	 * codes such as "byte" into localized unit names, and the quota columns are marked numeric.
	 */
	private byte[] createExcel(ISVUsageAmountPageableQueryParams params, List<Map<String, Object>> dataList)
			throws Exception {
		// 设定http输出回传格式
		String contentType = "application/octet-stream";
		// 报表名称
		String fileName = String.format("ISV指标用量%s%s",
				DateFormatUtils.format(new Date(), "yyyyMMddHHmmss", TimeZone.getTimeZone("Asia/Shanghai")), ".xlsx");

		// 服务内容物件
		DWServiceContext context = DWServiceContext.getContext();
		// 输出回传标头
		Map<String, Object> responseHeader = context.getResponseHeader();
		// 声明回传档案格式
		responseHeader.put("Content-Type", contentType);
		// 报表下载名称
		responseHeader.put("Content-disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));

		// 暴露Content-Disposition标头
		responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

		// 建构器
		DWExcelBuilder excelBuilder = new DWExcelBuilder();
		// set sheet(对应excel档里的每一个sheet资料) DWExcelSheetSetting类别, 就为每个sheet提供不同的配置设定
		DWExcelSheetSetting sheetSetting = excelBuilder
				.addSheet(I18nUtils.getMessage("usedUsageAmountListExcelSheetName"));
		// 创建第一行(执行时间)
		sheetSetting.setCreatedCallback((excelConext) -> {
			// Runs when the sheet is created and takes the next row position from the context, so
			// rows written later start below this one.
			XSSFRow titleRow = excelConext.getCurrentSheet().createRow(excelConext.increaseRowPosition());
			Cell cell = titleRow.createCell(0);
			// The print time uses the JVM default time zone, unlike the Asia/Shanghai zone used
			// for the file name.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String printTime = String.format("%s: %s",
					messageSource.getMessage("usedUsageAmountListExcelPrintTime", null, null),
					simpleDateFormat.format(new Date()));
			// The cell style is created by the builder for this sheet context.
			cell.setCellValue(printTime);

			// set Style
			cell.setCellStyle(excelBuilder.createCellStyle(excelConext));
		});

		// 中文名称/編號
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnTenantName"))
				.setDataMappingKeys(new String[] { "isvName", "isv" }, "%s(%s)");

		// 云别
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnCloudName"))
				.setDataMappingKey("cloudName");

		// 大区
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnAreaName"))
				.setDataMappingKey("areaName");

		// 指标名称/編號
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnIndicatorName"))
				.setDataMappingKeys(new String[] { "indicatorId", "indicatorName" }, "%s/%s");

		// 单位
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnUnitName")).setDataMappingKey("unit")
				.addDataConvertion("time", I18nUtils.getUsageUnitName("time"))
				.addDataConvertion("byte", I18nUtils.getUsageUnitName("byte"))
				.addDataConvertion("kilobyte", I18nUtils.getUsageUnitName("kilobyte"))
				.addDataConvertion("megabyte", I18nUtils.getUsageUnitName("megabyte"))
				.addDataConvertion("gigabyte", I18nUtils.getUsageUnitName("gigabyte"))
				.addDataConvertion("second", I18nUtils.getUsageUnitName("second"))
				.addDataConvertion("minute", I18nUtils.getUsageUnitName("minute"))
				.addDataConvertion("hour", I18nUtils.getUsageUnitName("hour"))
				.addDataConvertion("day", I18nUtils.getUsageUnitName("day"))
				.addDataConvertion("user", I18nUtils.getUsageUnitName("user"));

		// 已使用额度 usedUsageAmount
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnUsedUsageAmountName"))
				.setDataMappingKey("usedUsageAmount");
		// 主要配额
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnPrimaryQuota"))
				.setDataMappingKey("primaryQuota").setNumericType();
		// 转赠配额
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnExtraQuota"))
				.setDataMappingKey("extraQuota").setNumericType();
		// 月份
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnYearMonth"))
				.setDataMappingKey("yearMonth");
		// 额度总量
		sheetSetting.addColumn(I18nUtils.getMessage("usedUsageAmountListExcelColumnTotalQuota"))
				.setDataMappingKey("totalQuota").setNumericType();

		// set sheet datas
		sheetSetting.setDatas(dataList);

		// 表单style
		short titleFontColor = IndexedColors.WHITE.index;// 标题字体颜色
		// The title colors are POI IndexedColors indexes, passed together with the font name and
		// size to setStyle.
		short titleBackgroundColor = IndexedColors.DARK_TEAL.index;// 标题背景颜色
        
        //如果有需要设定表单style, 用setStyle
        sheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);

		// 写到字节流, 再输出
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 做成excel
		excelBuilder.create().write(bos);
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
		// workbook.
		bos.close();
		byte[] bytes = bos.toByteArray();

		return bytes;
	}
}
