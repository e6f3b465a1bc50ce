/*
 * Turns the sheet settings collected by addSheet into a new XSSF workbook on each create call. For
 * each setting, in the order added, it makes the sheet, runs the created callback with a fresh
 * building context, and writes a bold title row. It then writes one row per data map, handing each
 * cell to its column's processor. Cell styles are cached per workbook by font, size, title flag,
 * colours and data format, and createCellStyle lets a callback share that cache.
 */
package com.drarenor.app.cloud.resources.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds an .xlsx workbook from sheet settings: per sheet, the created callback (rows above the
 * table, e.g. a print time), a title row, then one row per data map with a cell per column.
 */
public class DWExcelBuilder {

	/**
	 * POI measures width in 1/256 of a character, so this caps a column at 255 characters, the
	 * widest Excel accepts.
	 */
	private static final int MAX_COLUMN_WIDTH = 255 * 256;

	private final List<DWExcelSheetSetting> sheetSettings = new ArrayList<>();

	private XSSFWorkbook workbook;

	private final Map<String, CellStyle> styles = new HashMap<>();

	public DWExcelSheetSetting addSheet(String sheetName) {
		DWExcelSheetSetting setting = new DWExcelSheetSetting().setSheetName(sheetName);
		this.sheetSettings.add(setting);
		return setting;
	}

	public XSSFWorkbook create() throws Exception {
		this.workbook = new XSSFWorkbook();
		// The cached styles belong to the previous workbook, and POI refuses a style from another
		// workbook, so the cache starts empty with each new one.
		this.styles.clear();
		for (DWExcelSheetSetting setting : this.sheetSettings) {
			DWExcelBuildingContext context = new DWExcelBuildingContext();
			XSSFSheet sheet = this.workbook.createSheet(setting.getSheetName());
			context.setCurrentSheet(sheet);
			context.setCurrentSetting(setting);
			if (setting.getCreatedCallback() != null) {
				setting.getCreatedCallback().accept(context);
			}

			List<DWExcelColumnSetting> columns = setting.getColumns();
			// The row index comes from the context the callback was given, so any rows it placed
			// there stay above the title.
			XSSFRow titleRow = sheet.createRow(context.increaseRowPosition());
			CellStyle titleStyle = this.getStyle(setting, true, null);
			for (int i = 0; i < columns.size(); i++) {
				Cell cell = titleRow.createCell(i);
				String title = columns.get(i).getTitle();
				cell.setCellValue(title);
				cell.setCellStyle(titleStyle);
				// The width is twice the title length plus two characters, at least ten. "Usage"
				// gives 12*256 = 3072, a null title gives 10*256 = 2560, and a very long title
				// stops at the cap.
				sheet.setColumnWidth(i, Math.min(MAX_COLUMN_WIDTH, Math.max(10, (title == null ? 0 : title.length()) * 2 + 2) * 256));
			}

			for (Map<String, Object> data : setting.getDatas()) {
				XSSFRow row = sheet.createRow(context.increaseRowPosition());
				for (int i = 0; i < columns.size(); i++) {
					DWExcelColumnSetting column = columns.get(i);
					Cell cell = row.createCell(i);
					cell.setCellStyle(this.getStyle(setting, false, column.getCellDataFormat()));
					column.getCellProcessor().process(cell, column, data);
				}
			}
		}
		return this.workbook;
	}

	/**
	 * A plain style in the font of the context's sheet, for cells that a created callback writes.
	 */
	public CellStyle createCellStyle(DWExcelBuildingContext context) {
		// This works only while create runs, for example from a created callback, because the
		// workbook is made there.
		return this.getStyle(context.getCurrentSetting(), false, null);
	}

	/**
	 * Styles are shared by all cells alike (a workbook holds a limited number of styles).
	 */
	private CellStyle getStyle(DWExcelSheetSetting setting, boolean title, String dataFormat) {
		String key = String.join("|", setting.getFontName() + "", setting.getFontSize() + "", String.valueOf(title),
				title ? setting.getTitleFontColor() + "/" + setting.getTitleBackgroundColor() : "", dataFormat + "");
		return this.styles.computeIfAbsent(key, k -> {
			CellStyle style = this.workbook.createCellStyle();
			Font font = this.workbook.createFont();
			if (setting.getFontName() != null) {
				font.setFontName(setting.getFontName());
			}
			if (setting.getFontSize() != null) {
				font.setFontHeightInPoints(setting.getFontSize());
			}
			if (title) {
				font.setBold(true);
				if (setting.getTitleFontColor() != null) {
					font.setColor(setting.getTitleFontColor());
				}
				if (setting.getTitleBackgroundColor() != null) {
					style.setFillForegroundColor(setting.getTitleBackgroundColor());
					style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				}
			}
			style.setFont(font);
			if (dataFormat != null) {
				style.setDataFormat(this.workbook.createDataFormat().getFormat(dataFormat));
			}
			return style;
		});
	}
}
