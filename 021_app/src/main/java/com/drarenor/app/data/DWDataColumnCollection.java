/*
 * Holds the ordered list of column names for one data table and rejects duplicates. Names are
 * compared with equals, so "Id" and "id" count as different columns. The owning table is
 * transient, so serialization keeps only the names.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataColumnDuplicateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DWDataColumnCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so after deserialization this reference is null and only the column names
	 * remain.
	 */
	private transient DWDataTable table;
	private List<String> columns;

	protected DWDataColumnCollection(DWDataTable owner){
		this.table = owner;
		this.columns = new ArrayList<String>();
	}

	public DWDataColumnCollection add(String... names) {
		if(names == null || names.length == 0) {
			throw new IllegalArgumentException("names is null or empty!");
		}

		// Names are added one at a time. add("a", "b", "a") keeps a and b, then throws
		// DWDataColumnDuplicateException on the second a.
		for(String name : names) {

			if(name == null || name.isEmpty()) {
				throw new IllegalArgumentException("name is null or empty!");
			}

			// 檢查是否重複
			if(this.columns.contains(name)) {
				throw new DWDataColumnDuplicateException(name);
			}

			this.columns.add(name);
		}

		return this;
	}

	public String[] getColumnNames() {
		// Returns a new array each call, so changes to it do not reach the collection.
		String[] array = new String[this.columns.size()];

		array = columns
			.toArray(array);

		return array;
	}

	/**
	 * 判斷是否存在某欄位。
	 * @param name 欄位識別名稱
	 * @return 若存在某欄位為真；否則為假。
	 */
	public boolean hasColumn(String name) {
		return this.columns.contains(name);
	}
}
