/*
 * Static helpers: one builds a data set from a simple data set, and two read table metadata from
 * DWMetadataContainer by table name.
 */
package com.drarenor.app.data;

import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataSet 公用方法集
 *
 */
public final class DWDataSetUtils {
	
	private static Log _log = LogFactory.getLog(DWDataSetUtils.class);
	
	/**
	 * 将 simple DataSet 转换为一般 DataSet
	 *
	 * @param simpleDataSet
	 *            Simple DataSet
	 * @return 一般 DataSet
	 * @deprecated
	 */
	@Deprecated
	public static DWDataSet convert(DWSimpleDataSet simpleDataSet) {
		DWDataSet dataSet = new DWDataSet();
		
		for (DWSimpleDataTable simpleTable : simpleDataSet.getTables()) {
			DWDataTable dataTable = dataSet.newTable(simpleTable.getName());
			
			// Columns come only from the keys of each table's first row; a key that appears only
			// in later rows is not added as a column.
			boolean init = true;
			for (Map<String, Object> simpleRow : simpleTable.getRows()) {
				if (init) {
					for (String columnName : simpleRow.keySet()) {
						dataTable.getColumns().add(columnName);
					}
					init = false;
				}
				
				// A table with no rows gets no columns.
				dataTable.newRow(simpleRow);
			}
		}
		
		return dataSet;
	}
	
	public static String getVersionControl(String tableName) {
		DWRdbmsMetadata metadata = DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
		return metadata.getVersionControl();
	}
	
	public static Collection<String> getPrimaryKey(DWDataTable dataTable) {
		DWRdbmsMetadata metadata = null;
		
		metadata = DWMetadataContainer.get(dataTable.getName(), DWRdbmsMetadata.class);
		
		return metadata.getPrimaryKeys();
	}
	
}
