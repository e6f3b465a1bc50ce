/*
 * Keeps a dataset's tables in a concurrent map keyed by table name, and records the first table
 * added as the primary table. Each add, and each removal that finds a table, marks the owning
 * dataset dirty. Renames arrive from the table through onTableRename and move its map entry.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.data.exceptions.DWDataTableDuplicateException;
import com.drarenor.app.data.exceptions.DWDataTableNotFoundException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DWDataTableCollection implements Iterable<DWDataTable>, Serializable {

	/**
	 * Transient, so it must be set again with setOwner after deserialization; add and remove call
	 * it.
	 */
	private transient DWDataSet dataSet;
	private DWDataTable primaryTable;
	private ConcurrentHashMap<String, DWDataTable> tables;

	public DWDataTableCollection() {
		super();
	}
	
	protected DWDataTableCollection(DWDataSet owner) {
		this.dataSet = owner;
		this.tables = new ConcurrentHashMap<String, DWDataTable>();
	}
	
	protected void setOwner(DWDataSet dataSet) {
		this.dataSet = dataSet;
	}
	
	protected DWDataSet getOwner() {
		return this.dataSet;
	}
	
	public DWDataTable get(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			throw new IllegalArgumentException("tableName is null or empty!");
		}

		// An unknown name throws a not-found exception instead of returning null.
		if (!tables.containsKey(tableName)) {
			throw new DWDataTableNotFoundException(tableName);
		}

		return tables.get(tableName);
	}
		
	public DWDataTable getPrimaryTable() {
		return this.primaryTable;
	}
	
	/**
	 * 获取所有data table的名称
	 * @return
	 */
	public String[] getNames() {
		Set<String> keys = tables.keySet();
		// A snapshot array in the map's iteration order; later changes do not affect it.
		String[] names = keys.toArray(new String[keys.size()]);
		return names;
	}

	/**
	 * 添加table
	 * @param dataTable
	 */
	public DWDataTableCollection add(DWDataTable dataTable) {
		if (dataTable == null) {
			throw new IllegalArgumentException("dataTable is null!");
		}

		String name = dataTable.getName();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("dataTable's name is null or empty!");
		}

		if (tables.containsKey(name)) {
			throw new DWDataTableDuplicateException(name);
		}

		// The owner is set so that a later rename of the table reaches this collection.
		dataTable.setOwner(this);
		this.tables.put(name, dataTable);

		// 设置主表
		if (this.tables.size() == 1) {
			// Only the table that brings the size to one becomes primary; remove and clear leave
			// this field as it is.
			this.primaryTable = dataTable;
		}

		this.getOwner().setDirty();
		return this;
	}

	/**
	 * 移除table
	 * @param name
	 */
	public DWDataTable remove(String name) {
		if (name == null || name.isEmpty()) {
			throw new DWDataException("dataTable's name is null or empty!");
		}

		// An unknown name returns null and does not mark the dataset dirty.
		DWDataTable table = this.tables.remove(name);
		if (table != null) {
			this.getOwner().setDirty();
		}
		return table;
	}
	
	protected void onTableRename(DWDataTable target, String newName) {
		if (newName == null || newName.isEmpty()) {
			throw new IllegalArgumentException("newName is null or empty!");
		}

		// Renaming a table to its own current name also throws here, because that key exists.
		if (tables.containsKey(newName)) {
			throw new DWDataTableDuplicateException(newName);
		}

		// target.getName() still returns the old name at this point, since the table updates its
		// field only after this call.
		tables.remove(target.getName());
		tables.put(newName, target);
	}
	
	@Override
	public Iterator<DWDataTable> iterator() {
		return this.tables.values().iterator();
	}
	
	/**
	 * @return the size of the table collection
	 */
	public int size() {
		return tables.size();
	}
	
	public void clear() {
		// Does not mark the dataset dirty and does not reset the primary table.
		this.tables.clear();
	}
}
