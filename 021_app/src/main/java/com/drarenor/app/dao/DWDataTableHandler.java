/*
 * Turns a JDBC result set into a DWDataTable for the commons-dbutils query runner. handle picks
 * the table name, creates a fresh data set holding one table of that name, then copies each row
 * into it through handleRow as a column-to-value map.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

public	class DWDataTableHandler
	implements ResultSetHandler<DWDataTable> {

	private final RowProcessor convert = new BasicRowProcessor();
	private DWQueryInfo queryInfo;

	public DWDataTableHandler(DWQueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	@Override
	public DWDataTable handle(ResultSet rs) throws SQLException {
		DWDataTable dataTable = null;

		String tableName = null;

		if (queryInfo != null) {
			tableName = queryInfo.getTableName();
		}

		// Without a name from the query info, the name comes from the result set metadata. If the
		// columns come from several tables, the HashSet has no fixed order, so any one of those
		// names may be picked.
		if (tableName == null || tableName.isEmpty()) {
			int columnCount = rs.getMetaData().getColumnCount();
			Set<String> tableNames = new HashSet<>();
			for (int i = 1; i <= columnCount; i++) {
				tableNames.add(rs.getMetaData().getTableName(i));
			}

			tableName = tableNames.iterator().next();
		}

		DWDataSet dataset = new DWDataSet();
		dataTable = dataset.newTable(tableName);

		// Reads the cursor to its end, so the result set must arrive before any row was consumed,
		// or those rows are not in the table.
		while (rs.next()) {
			this.handleRow(dataTable, rs);
		}
		return dataTable;
	}

    public void handleRow(DWDataTable dataTable, ResultSet rs)
                           throws SQLException {
    	// BasicRowProcessor keys the map by column label and matches keys without regard to case.
    	Map<String, Object> orgData = this.convert.toMap(rs);
        dataTable.newRow(orgData);
    }
}
