/*
 * Contract for styling a cell from its column setting, data and value.
 */
package com.drarenor.app.cloud.resources.excel;

import org.apache.poi.ss.usermodel.Cell;

public interface DWExcelCellDecorator {

	void style(Cell cell, DWExcelColumnSetting setting, Object data, Object value) throws Exception;
	
}
