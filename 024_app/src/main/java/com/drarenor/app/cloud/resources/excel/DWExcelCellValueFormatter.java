/*
 * Contract for holding a format string and applying it to a value.
 */
package com.drarenor.app.cloud.resources.excel;

public interface DWExcelCellValueFormatter {
	void setFormat(String format);
	String getFormat();
	Object format(Object source);
}
