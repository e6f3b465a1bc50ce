/*
 * Contract for filling one cell from a row map, carrying a settable value converter and cell
 * decorator that implementations can use.
 */
package com.drarenor.app.cloud.resources.excel;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

public interface DWExcelCellProcessor {

	void setCellValueConverter(DWExcelCellValueConverter cellValueConverter);
	DWExcelCellValueConverter getCellValueConverter();
	
	void setCellDecorator(DWExcelCellDecorator cellDecorator);
	DWExcelCellDecorator getCellDecorator();
	
	void process(Cell cell, DWExcelColumnSetting setting, Map<String, Object> data) throws Exception;
	
}
