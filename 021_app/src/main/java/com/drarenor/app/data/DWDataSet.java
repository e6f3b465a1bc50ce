/*
 * Holds a set of tables plus a map form of them that is built on demand. The converter is picked
 * once per class: a Spring bean with the converter id when one exists, else the
 * table-row-reference converter. Row changes call setDirty, and the next getSourceMap rebuilds the
 * map; until then the last map built is returned.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataTableNotFoundException;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DWDataSet implements Serializable {
	
	private static final String DEFAUL_CONVERTER_BEAN_ID = "DWDataSetConverter";
	
	private static DWDataSetConverter mapConverter;
	
	private DWDataTableCollection tables = new DWDataTableCollection(this);
	
	private Map<String, Object> sourceMap;
	
	/**
	 * Starts true, so getSourceMap returns null until setDirty has been called at least once.
	 */
	private boolean syncDataSetToMap = true;
	
	static{
		if(SpringContextUtils.containsBean(DEFAUL_CONVERTER_BEAN_ID)){
			mapConverter = (DWDataSetConverter) SpringContextUtils.getBean(DEFAUL_CONVERTER_BEAN_ID);
		} else{
			mapConverter = new DWDataSetTableRowReferenceConverter();
		}
	}
	
	/**
	 * 标示 DataSet 数据已修改，下次取得 sourceMap 时需重新转换
	 */
	protected void setDirty(){
		this.syncDataSetToMap = false;
	}
	
	public DWDataTableCollection getTables() {
		// The owner is set again on each call before the collection is handed out.
		this.tables.setOwner(this);
		return this.tables;
	}
	
	public DWDataTable getTable(String name) {
		return this.getTable(name, true);
	}
    
	public DWDataTable getTable(String name, boolean throwExceptionIfNotFound) {
		DWDataTable targetTable = null;
		for (DWDataTable dt : this.getTables()) {
			// The first table whose name matches wins; later tables with the same name are never
			// returned.
			if (dt.getName().equals(name)) {
				targetTable = dt;
				break;
			}
		}
		
		if (targetTable == null && throwExceptionIfNotFound) {
			throw new DWDataTableNotFoundException(name);
		}
		
		return targetTable;
	}
	
	public Map<String, Object> getSourceMap() {
		this.synchronizeToSourceMap();
		return this.sourceMap;
	}
	
	public void synchronizeToSourceMap() {
		if(this.syncDataSetToMap == false){
			this.sourceMap = mapConverter.toMap(this);
			this.syncDataSetToMap = true;
		}
	}
	
	@Deprecated
	public Map<String, Object> synchronizeToSourceMap(DWDataTable dataTable, List<Map<String, Object>> syncList) {
		return null;
	}

	public DWDataTable newTable(String name) {
		DWDataTable table = new DWDataTable(name);
		this.tables.add(table);
		return table;
	}
	
}
