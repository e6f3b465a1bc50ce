/*
 * Holds the mutable state shared while a sheet is built: the current sheet, its setting, and a row
 * cursor that callers advance to get the next row index.
 */
package com.drarenor.app.cloud.resources.excel;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class DWExcelBuildingContext {

	/**
	 * Starts at -1, so the first increaseRowPosition call pre-increments it and returns 0, the
	 * first row index.
	 */
	private int rowPosition = -1;
	private XSSFSheet currentSheet = null;
	private DWExcelSheetSetting currentSetting = null;
	
	public int increaseRowPosition() {
		return ++rowPosition;
	}
	
	public int getRowPosition() {
		return rowPosition;
	}

	public void setRowPosition(int rowPosition) {
		this.rowPosition = rowPosition;
	}

	public XSSFSheet getCurrentSheet() {
		return this.currentSheet;
	}
	
	public void setCurrentSheet(XSSFSheet currentSheet) {
		this.currentSheet = currentSheet;
	}
	
	public DWExcelSheetSetting getCurrentSetting() {		
		return this.currentSetting;		
	}
	
	public void setCurrentSetting(DWExcelSheetSetting currentSetting) {
		this.currentSetting = currentSetting;
	}

}
