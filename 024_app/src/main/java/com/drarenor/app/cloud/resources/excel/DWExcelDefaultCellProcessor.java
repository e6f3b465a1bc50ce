/*
 * Fills one cell from a row. The column's mapped value goes through the converter, then numbers
 * and dates are written as such and other values as text, unless the column is numeric and the
 * text parses as a decimal. A null value leaves the cell empty. The decorator, if set, styles the
 * cell last.
 */
package com.drarenor.app.cloud.resources.excel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Writes a column's value into its cell: the value is converted ({@link DWExcelDefaultCellValueConverter}),
 * then written as a number, a date or text, then styled by the decorator if one is set.
 */
public class DWExcelDefaultCellProcessor implements DWExcelCellProcessor {

	private DWExcelDefaultCellValueConverter cellValueConverter = new DWExcelDefaultCellValueConverter();
	private DWExcelCellDecorator cellDecorator;

	/**
	 * Takes a {@link DWExcelDefaultCellValueConverter}.
	 */
	@Override
	public void setCellValueConverter(DWExcelCellValueConverter cellValueConverter) {
		// A converter of another class fails here with a ClassCastException.
		this.cellValueConverter = (DWExcelDefaultCellValueConverter) cellValueConverter;
	}

	@Override
	public DWExcelDefaultCellValueConverter getCellValueConverter() {
		return this.cellValueConverter;
	}

	@Override
	public void setCellDecorator(DWExcelCellDecorator cellDecorator) {
		this.cellDecorator = cellDecorator;
	}

	@Override
	public DWExcelCellDecorator getCellDecorator() {
		return this.cellDecorator;
	}

	@Override
	public void process(Cell cell, DWExcelColumnSetting setting, Map<String, Object> data) throws Exception {
		Object value = this.cellValueConverter.convert(setting, setting.getValue(data));
		if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value != null) {
			String text = value.toString();
			// Only numeric columns try parsing: " 12.5 " becomes the number 12.5, while "12a"
			// stays text.
			BigDecimal number = setting.isNumericType() ? toNumber(text) : null;
			if (number != null) {
				cell.setCellValue(number.doubleValue());
			} else {
				cell.setCellValue(text);
			}
		}
		if (this.cellDecorator != null) {
			// The decorator sees the converted value, not the raw value from the row.
			this.cellDecorator.style(cell, setting, data, value);
		}
	}

	private static BigDecimal toNumber(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException notNumber) {
			return null;
		}
	}
}
