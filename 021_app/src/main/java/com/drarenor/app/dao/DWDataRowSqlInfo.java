/*
 * Pairs a statement and its parameters with the table metadata and data row they were built from.
 * DWDaoImpl.execute uses it to read the row's state, table name and auto-increment column, write
 * generated keys back, and call persist on the row after its statement ran.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.List;

public class DWDataRowSqlInfo extends DWSqlInfo  {

	private DWRdbmsMetadata metadata ;
	private DWDataRow row ;
	public DWDataRowSqlInfo(DWRdbmsMetadata metadata, DWDataRow row, String sql, List<Object> parameters) {
		super(sql, parameters);
		this.metadata = metadata;
		this.row = row;
	}

	public DWRdbmsMetadata getMetadata() {
		return metadata;
	}
	public DWDataRow getRow() {
		return row;
	}

	/**
	 * Null for a row without a table; execute uses this name as the key of its per-table counts.
	 */
	public String getTableName() {
		DWDataTable dataTable = getRow().getDataTable();
		return dataTable == null ? null : dataTable.getName();
		
	}

	/**
	 * Index of the row in its table, -1 for a row without a table or already removed from it.
	 */
	public int getRowIndex() {
		DWDataTable dataTable = getRow().getDataTable();
		return dataTable == null ? -1 : dataTable.getRows().indexOf(row);
	}

	protected String getState() {
		return row.getState();
	}

	protected void persist() {
		row.persist();
	}

}
