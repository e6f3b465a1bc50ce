package com.drarenor.app.cloud.resources.excel;

import java.util.Map;

/**
 * One column of a sheet: its title, the row keys its value comes from (one key, or several put
 * into a format such as "%s(%s)"), the value for an empty cell, and how the cell is written (text
 * or number, Excel data format, value conversions). Setters return this for chaining.
 */
public class DWExcelColumnSetting {

	private String title;
	private String[] dataMappingKeys;
	private String dataMappingFormat;
	private boolean numericType = false;
	private String cellDataFormat;
	private Object defaultValue;
	/**
	 * Each column has its own processor, so conversions added to one column never reach another.
	 */
	private final DWExcelDefaultCellProcessor cellProcessor = new DWExcelDefaultCellProcessor();

	public DWExcelColumnSetting setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getTitle() {
		return this.title;
	}

	public DWExcelColumnSetting setDataMappingKey(String key) {
		// A single key and no format: the value is taken as it is, not turned into text.
		return this.setDataMappingKeys(new String[] { key }, null);
	}

	/**
	 * The values of the keys, in order, fill the format; an absent value is written as "".
	 */
	public DWExcelColumnSetting setDataMappingKeys(String[] keys, String format) {
		this.dataMappingKeys = keys;
		this.dataMappingFormat = format;
		return this;
	}

	/**
	 * Text values that read as numbers are written as numbers.
	 */
	public DWExcelColumnSetting setNumericType() {
		this.numericType = true;
		return this;
	}

	public boolean isNumericType() {
		return this.numericType;
	}

	/**
	 * Excel data format of the column's cells, e.g. "#,##0.00".
	 */
	public DWExcelColumnSetting setCellDataFormat(String cellDataFormat) {
		this.cellDataFormat = cellDataFormat;
		return this;
	}

	public String getCellDataFormat() {
		return this.cellDataFormat;
	}

	public DWExcelColumnSetting setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	public DWExcelColumnSetting addDataConvertion(Object source, Object target) {
		this.cellProcessor.getCellValueConverter().addConversion(source, target);
		return this;
	}

	/**
	 * Written for a value that no conversion names.
	 */
	public DWExcelColumnSetting setDataConversionDefaultValue(Object value) {
		this.cellProcessor.getCellValueConverter().setConversionDefaultValue(value);
		return this;
	}

	public DWExcelDefaultCellProcessor getCellProcessor() {
		return this.cellProcessor;
	}

	/**
	 * The column's value in a row, before conversion: the default value when the row has none.
	 */
	public Object getValue(Map<String, Object> data) {
		Object value = null;
		if (this.dataMappingKeys != null && data != null) {
			if (this.dataMappingFormat == null) {
				// Without a format only the first key is read; any further keys are ignored.
				value = data.get(this.dataMappingKeys[0]);
			} else {
				Object[] values = new Object[this.dataMappingKeys.length];
				boolean any = false;
				for (int i = 0; i < values.length; i++) {
					Object keyValue = data.get(this.dataMappingKeys[i]);
					// The format is filled only if at least one key has a value. Keys name and
					// code with "%s(%s)", name "Disk" and no code, give "Disk()". With no values
					// at all the result is null, so the default value is used.
					any |= keyValue != null;
					values[i] = keyValue == null ? "" : keyValue;
				}
				// The format must not ask for more values than there are keys, or String.format
				// throws.
				value = any ? String.format(this.dataMappingFormat, values) : null;
			}
		}
		return value == null ? this.defaultValue : value;
	}
}
