package com.drarenor.app.cloud.resources.excel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces a value by the one its conversion names (e.g. unit code "byte" by its display name);
 * with conversions given, a value none of them names becomes the conversion default value when one
 * is set. A format, when set, is then applied with String.format.
 */
public class DWExcelDefaultCellValueConverter implements DWExcelCellValueConverter {

	private Map<Object, Object> conversions = new LinkedHashMap<>();
	private Object conversionDefaultValue;
	private String format;

	@Override
	public void setConversionDefaultValue(Object value) {
		this.conversionDefaultValue = value;
	}

	@Override
	public void addConversion(Object source, Object target) {
		this.conversions.put(source, target);
	}

	@Override
	public Object convert(DWExcelColumnSetting setting, Object data) throws Exception {
		Object value = data;
		if (!this.conversions.isEmpty()) {
			// containsKey rather than get, so a conversion to null is honoured and null itself can
			// be a source.
			if (this.conversions.containsKey(data)) {
				value = this.conversions.get(data);
			} else if (this.conversionDefaultValue != null) {
				value = this.conversionDefaultValue;
			}
		}
		return this.format(value);
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getFormat() {
		return this.format;
	}

	@Override
	public Object format(Object source) {
		// The format applies after conversion, to converted values too; null is never formatted.
		// "%s MB" turns 5 into "5 MB".
		return (this.format == null || source == null) ? source : String.format(this.format, source);
	}

	/**
	 * A copy with its own conversions, so that changing one column's conversions leaves the other's.
	 */
	@Override
	public DWExcelDefaultCellValueConverter clone() {
		DWExcelDefaultCellValueConverter copy = new DWExcelDefaultCellValueConverter();
		copy.conversions = new LinkedHashMap<>(this.conversions);
		copy.conversionDefaultValue = this.conversionDefaultValue;
		copy.format = this.format;
		return copy;
	}
}
