/*
 * Collects one DWDataRowSqlInfo per row, as a plain ArrayList, and keeps beside the list the data
 * set and operation option given to its only constructor.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.ArrayList;

public class DWDataSetSqlInfo
	extends ArrayList<DWDataRowSqlInfo> {
	private static final long serialVersionUID = 1;

	private DWDataSet dataset;
	private DWDataSetOperationOption option;

	public DWDataSetSqlInfo(DWDataSet dataset,
			DWDataSetOperationOption option) {
		this.dataset = dataset;
		this.option = option;
	}
}
