/*
 * Adds value conversion, a source-to-target mapping with a default value, on top of formatting.
 */
package com.drarenor.app.cloud.resources.excel;

import org.apache.commons.lang.NotImplementedException;

public interface DWExcelCellValueConverter extends DWExcelCellValueFormatter, Cloneable{

	void setConversionDefaultValue(Object value);
	
	void addConversion(Object source, Object target);

	Object convert(DWExcelColumnSetting setting, Object data) throws Exception;

	/**
	 * The default throws NotImplementedException, so copying works only where an implementation
	 * overrides it.
	 */
	default DWExcelCellValueConverter clone_2() throws CloneNotSupportedException{
		throw new NotImplementedException("not implement!");
	}
	
}
