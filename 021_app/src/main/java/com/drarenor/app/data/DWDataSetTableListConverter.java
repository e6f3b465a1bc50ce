package com.drarenor.app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 将 DataSet 转换为各表行数据列表，不包含连动子档栏位
 */
public class DWDataSetTableListConverter implements DWDataSetConverter {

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

	/**
	 * 转换 table rows
	 * 
	 * @param rowCollection	待转换的 rows
	 * @param tableRowList	转换后的元数据资源集合
	 */
	protected void synchronizeToSourceMap(DWDataRowCollection rowCollection, List<Map<String, Object>> tableRowList) {
	
		// Deleted rows come first, before the live rows, so their D state reaches the output.
		Iterator<DWDataRow> removedRows = rowCollection.getIteratorOfRemovedRows();
		while (removedRows.hasNext()) {
			this.synchronizeToSourceMap(removedRows.next(), tableRowList);
		}
	
		for (DWDataRow row : rowCollection) {
			this.synchronizeToSourceMap(row, tableRowList);
		}
	}

	/**
	 * 转换 table row
	 * 
	 * @param processRow	待转换的 row
	 * @param tableRowList	转换后的元数据资源集合
	 */
	protected void synchronizeToSourceMap(DWDataRow processRow, List<Map<String, Object>> tableRowList) {
		final Map<String, Object> rawRawData = getRawDataMap(processRow.getSourceData());
		tableRowList.add(rawRawData);
	}

	/**
	 * 转换来源 data row 的元数据资源集合
	 * 
	 * @param rowSourceData	来源 data row 的元数据资源集合
	 * @return 转换来源 data row 元数据资源集合后，所得的克隆集合
	 */
	protected Map<String, Object> getRawDataMap(Map<String, Object> rowSourceData) {
		// 复制原始资料，不影响来源行数据
		final Map<String, Object> rawMap = new DWRowHashMap();
		rawMap.putAll(rowSourceData);
		
		final List<String> removedChildKeyList = new ArrayList<>();
	
		rawMap.entrySet()
		.stream()
		.forEach(item -> {
			// Child collections are dropped here, so children appear only under their own table
			// names.
			if (item.getValue() instanceof DWDataRowCollection) {
				// 记录关联子档所对应的 column key
				removedChildKeyList.add(item.getKey());
			}
		});
	
		// 移除连动子档栏位
		removedChildKeyList.stream()
		.forEach(key -> rawMap.remove(key));
	
		return rawMap;
	}

}
