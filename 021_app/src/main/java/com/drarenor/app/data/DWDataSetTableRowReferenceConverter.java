/*
 * Turns a data set into a map from table name to a list of row maps, with deleted rows listed
 * before live ones. A column holding a child row collection becomes a nested list of that
 * collection's rows, built by the same methods. A row with a parent therefore appears only inside
 * its parent's map and not again in its own table's list.
 */
package com.drarenor.app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DWDataSetTableRowReferenceConverter implements DWDataSetConverter {
	
	@Override
	public Map<String, Object> toMap(DWDataSet dataset) {
		Map<String, Object> syncMap = new HashMap<>();
		
		for (DWDataTable tb : dataset.getTables()) {
			List<Map<String, Object>> tableRowList = new ArrayList<>();
			
			syncMap.put(tb.getName(), tableRowList);
			
			this.synchronizeToSourceMap(tb.getRows(), tableRowList);
		}
		
		return syncMap;
	}

	protected void synchronizeToSourceMap(DWDataRowCollection rowCollection, List<Map<String, Object>> tableRowList) {
		
		Iterator<DWDataRow> removedRows = rowCollection.getIteratorOfRemovedRows();
		// Reference collections hold child rows, so their rows are always written, parent or not.
		boolean isReferenceRow = rowCollection instanceof DWReferenceDataRowCollection;
		while (removedRows.hasNext()) {
			this.synchronizeToSourceMap(isReferenceRow, removedRows.next(), tableRowList);
		}
		
		for (DWDataRow row : rowCollection) {
			this.synchronizeToSourceMap(isReferenceRow, row, tableRowList);
		}
	}

	/**
	 * 转换 row；非连动集合中有父行的 row 不转换，由父行的连动子档转换
	 * 
	 * @param isReferenceRow	是否为连动资料
	 * @param processRow		待转换的 row
	 * @param tableRowList		转换后的元数据资源集合
	 */
	protected void synchronizeToSourceMap(boolean isReferenceRow, DWDataRow processRow, List<Map<String, Object>> tableRowList) {
		if (isReferenceRow || processRow.getParentRow() == null) {
			final Map<String, Object> rawRawData = getRawDataMap(processRow.getSourceData());
			tableRowList.add(rawRawData);
		}
	}

	/**
	 * 转换来源 data row 的元数据资源集合
	 * 
	 * @param rowSourceData	来源 data row 的元数据资源集合
	 * @return 转换来源 data row 元数据资源集合后，所得的克隆集合
	 */
	protected Map<String, Object> getRawDataMap(Map<String, Object> rowSourceData) {
		// 复制原始资料，连动子档栏位转换为子行数据列表
		final Map<String, Object> rawMap = new DWRowHashMap();
		// Copies the row so the replacements below leave the source row's data untouched.
		rawMap.putAll(rowSourceData);
		
		for (Map.Entry<String, Object> item : rawMap.entrySet()) {
			if (item.getValue() instanceof DWDataRowCollection) {
				List<Map<String, Object>> childRowRawDataList = new ArrayList<>();

				// Example: a column holding two child rows, one of them deleted, becomes a list of
				// two maps with the deleted one first.
				this.synchronizeToSourceMap((DWDataRowCollection) item.getValue(), childRowRawDataList);

				rawMap.put(item.getKey(), childRowRawDataList);
			}
		}
		
		return rawMap;
	}
	
}
