package com.drarenor.app.data;

public class DWDataSetInsertOption {
	
	/**
	 * Each option gets its own auto-increment setting; it is never null.
	 */
	private DWAutoIncrementOption autoIncrementOption = new DWAutoIncrementOption();

	public DWAutoIncrementOption getAutoIncrementOption() {
		return autoIncrementOption;
	}

}
