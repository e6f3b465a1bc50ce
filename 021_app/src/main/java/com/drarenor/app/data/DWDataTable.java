/*
 * Holds a named table's rows, and its columns, which are built on first use. A table belongs to a
 * table collection, which in turn belongs to a dataset. The first call to getColumns fills the
 * columns from the relational metadata registered under the table's name; if no metadata is
 * registered, the columns stay empty. Rows come from the row collection: blank, imported from a
 * map, or as a deleted row that carries a batch condition. A rename goes through the owning
 * collection so that the collection's name key follows the table.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.DWBatchCondition;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.exceptions.DWMetadataNotFoundException;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWDataTable implements Serializable {
	public static final String NAME_UNASSIGNED = "$unassigned";
	private String name;
	/**
	 * Transient. It is set by the collection's add, so a deserialized table has no owner until it
	 * is added again.
	 */
	private transient DWDataTableCollection owner;
	private DWDataColumnCollection columns;
	private DWDataRowCollection rows;

	public DWDataTable() {
		this.rows = new DWDataRowCollection(this);
	}

	public DWDataTable(String name) {
		this();
		this.name = name;
	}

	private void initDataColumns() {
		columns = new DWDataColumnCollection(this);

		try {
			DWRdbmsMetadata metadata = DWMetadataContainer.get(this.name, DWRdbmsMetadata.class);
			List<String> fieldNames = metadata.getFields().stream().map(f -> f.getName())
					.collect(Collectors.toList());
			columns.add(fieldNames.stream().toArray(String[]::new));
		} catch (DWMetadataNotFoundException e) {
			// no metadata registered for this table: leave the columns empty
		}
	}

	public void setName(String newName) {
		if (this.owner != null) {
			// The collection is told before the field changes, because it removes the entry stored
			// under the current, old name.
			this.owner.onTableRename(this, newName);
		}
		this.name = newName;
	}

	/**
	 * 获取table名称
	 *
	 * @return
	 */
	public String getName() {
		// A null or empty name is replaced by "$unassigned" and stored. As a result, the
		// collection's add always gets a non-empty name from this getter.
		if (this.name == null || this.name.isEmpty()) {
			this.name = NAME_UNASSIGNED;
		}
		return this.name;
	}

	protected void setOwner(DWDataTableCollection owner) {
		this.owner = owner;
	}

	protected DWDataTableCollection getOwner() {
		return this.owner;
	}

	public DWDataSet getDataSet() {
		// Needs the table to have been added to a collection, since it reads the dataset through
		// the owner.
		return this.getOwner().getOwner();
	}

	/**
	 * 获取User content rows集合
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public DWDataRowCollection getRows() {
		// Points the row collection back at this table on every access before returning it.
		this.rows.setOwner(this);
		return this.rows;
	}

	public DWDataRow getRow(int index) {
		return this.getRows().get(index);
	}

	/**
	 * 获取columns
	 *
	 * @return
	 */
	public DWDataColumnCollection getColumns() {
		// The columns are built at most once; later metadata changes are not picked up.
		if (this.columns == null) {
			this.initDataColumns();
		}
		return this.columns;
	}

	/**
	 * 创建一个新的row
	 *
	 * @return
	 */
	public DWDataRow newRow() {
		DWDataRow row = this.rows.newRow();
		return row;
	}

	/**
	 * Deletes by condition: a deleted row carrying the condition, written as one DELETE of all
	 * matching rows (of the caller's tenant) when the operation's delete option enables batch
	 * conditions.
	 */
	public DWDataRow delete(DWBatchCondition condition) {
		DWDataRow row = this.newRow();
		// The condition is set before delete(), so the deleted row already carries it.
		row.setCondition(condition);
		row.delete();
		return row;
	}

	/**
	 * 创建一个新row
	 *
	 * @param orgData
	 * @return
	 */
	public DWDataRow newRow(Map<String, Object> orgData) {
		DWDataRow row = this.rows.newRow();
		row.importOrgData(orgData);
		return row;
	}

	/**
	 * 创建多个rows
	 *
	 * @param orgDatas
	 * @return
	 */
	public DWDataRow[] newRows(List<Map<String, Object>> orgDatas) {
		// The array keeps the input order; an empty list gives an empty array.
		DWDataRow[] rows = new DWDataRow[orgDatas.size()];

		int i = 0;
		for (Map<String, Object> orgData : orgDatas) {
			DWDataRow row = this.newRow(orgData);
			rows[i++] = row;
		}

		return rows;
	}
}
