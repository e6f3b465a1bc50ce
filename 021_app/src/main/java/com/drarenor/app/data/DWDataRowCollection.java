package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataInvalidOperationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 数据行集合
 */
public class DWDataRowCollection implements Serializable, Iterable<DWDataRow> {
	
	/** 数据表对象 */
	private transient DWDataTable dataTable;
	
	/** 行集合 */
	private List<DWDataRow> rows;
	
	/** 被标记删除的行集合 */
	private List<DWDataRow> removedRows;
	
	protected DWDataRowCollection(DWDataTable owner) {
		this.dataTable = owner;
		this.rows = new ArrayList<DWDataRow>();
		this.removedRows = new ArrayList<DWDataRow>();
	}
	
	protected DWDataRowCollection(DWDataTable owner, List<Map<String, Object>> orgRows) {
		this(owner);
		
		this.importRowOrgDatas(orgRows);
	}
	
	/**
	 * 转换数据集合为行集合对象
	 *
	 * @param orgRows 数据集合
	 * @return 行集合对象
	 */
	protected Collection<DWDataRow> importRowOrgDatas(List<Map<String, Object>> orgRows) {
		return this.importRowOrgDatas(orgRows, null);
	}
	
	/**
	 * 转换数据集合为行集合对象
	 *
	 * @param orgRows 数据集合
	 * @param parentRow 父行对象
	 * @return 行集合对象
	 */
	protected Collection<DWDataRow> importRowOrgDatas(List<Map<String, Object>> orgRows, DWDataRow parentRow) {
		// A null list imports nothing. Rows are appended in list order.
		if (orgRows == null) {
			return Collections.emptyList();
		}
		
		List<DWDataRow> newRows = new ArrayList<DWDataRow>();
		
		DWDataRow newRow = null;
		for (Map<String, Object> orgRow : orgRows) {
			// newRow runs before importOrgData, so the row is already in rows and the dataset is
			// dirty before its data arrives.
			newRow = this.newRow();
			newRow.setParentRow(parentRow);
			newRow.importOrgData(orgRow);
			
			newRows.add(newRow);
		}
		
		return newRows;
	}
	
	/**
	 * 取得指定位置的 Row
	 *
	 * @param index 指定的索引值
	 */
	public DWDataRow get(int index) {
		return this.rows.get(index);
	}
	
	/**
	 * 設定 row 所屬的 table.
	 *
	 * @param dataTable
	 */
	protected void setOwner(DWDataTable dataTable) {
		this.dataTable = dataTable;
	}
	
	/**
	 * @return 取得拥有本对象的数据表
	 */
	protected DWDataTable getOwner() {
		return this.dataTable;
	}
	
	/**
	 * 取得行列集对象的拥有者的集合
	 *
	 * @return 行集合对象的拥有者
	 */
	protected DWDataSet getDataSet() {
		if (this.dataTable != null && this.dataTable.getOwner() != null) return this.dataTable.getOwner().getOwner();
		return null;
	}
	
	/**
	 * 建立一个行对象
	 *
	 * @return 行对象
	 */
	protected DWDataRow createDataRowInstance() {
		DWDataRow row = new DWDataRow(this);
		// Marks the row C before any data. importOrgData then clears the map, so imported rows
		// keep only the state given in orgData.
		row.set(DWDataRowState.COLUMN_NAME_ROW_STATE, DWDataRowState.CREATRE_OPERATION);
		
		return row;
	}
	
	/**
	 * 建立一个行对象
	 *
	 * @return 行对象
	 */
	public DWDataRow newRow() {
		DWDataRow row = this.createDataRowInstance();
		this.rows.add(row);
		
		// Marks the dataset so the next getSourceMap rebuilds the map. A collection without a
		// dataset throws NullPointerException.
		this.getDataSet().setDirty();
		
		return row;
	}
	
	@Override
	public Iterator<DWDataRow> iterator() {
		return this.rows.iterator();
	}
	
	/**
	 * 取得集合流
	 *
	 * @return 行集合流
	 */
	public Stream<DWDataRow> stream() {
		return this.rows.stream();
	}
	
	/**
	 * 取得被标记为删除的行对象集合
	 *
	 * @return 已删除的行对象集合
	 */
	public Iterator<DWDataRow> getIteratorOfRemovedRows() {
		return this.removedRows.iterator();
	}
	
	/**
	 * 取得指定行对象的索引值
	 *
	 * @return <ul>
	 *         <li>-1 = 行对象不存在</li>
	 *         <li>大于等于零 = 行对象的索引值</li>
	 *         </ul>
	 */
	public int indexOf(DWDataRow row) {
		return this.rows.indexOf(row);
	}
	
	/**
	 * 取得行集合的行数
	 *
	 * @return 行集合的行数
	 */
	public int size() {
		return this.rows.size();
	}
	
	/**
	 * 移除指定索引值的行对象
	 *
	 * @param rowIndex 索引值
	 */
	public void deleteAt(int rowIndex) {
		DWDataRow row = this.rows.get(rowIndex);
		
		this.delete(row);
	}
	
	/**
	 * 標記刪除行對象 (LogicRemove) (NOTE: 會檢查 row 移除行為是否是成功，失敗則拋出異常)
	 *
	 * @param row 待刪除行對象
	 */
	protected void delete(DWDataRow row) {
		// List.remove uses equals; DWDataRow does not override it, so this matches by identity.
		boolean success = this.rows.remove(row);
		if (success) {
			row.set(DWDataRowState.COLUMN_NAME_ROW_STATE, DWDataRowState.DELETE_OPERATION);
			
			this.removedRows.add(row);
		} else {
			// Raised when the row is absent, for example already deleted or belonging to another
			// collection.
			throw new DWDataInvalidOperationException(this, row, "delete");
		}
	}
	
	/**
	 * Undoes the delete of a row: it goes back among the rows, unchanged ("" state), at the end.
	 *
	 * @return false when the row is not a deleted row of this collection
	 */
	public boolean recovery(DWDataRow row) {
		return this.recovery(row, DWDataRowState.STATE_MANAGNED, this.rows.size());
	}

	public boolean recovery(DWDataRow row, String state) {
		return this.recovery(row, state, this.rows.size());
	}

	public boolean recovery(DWDataRow row, int assignedIndex) {
		return this.recovery(row, DWDataRowState.STATE_MANAGNED, assignedIndex);
	}

	/**
	 * Undoes the delete of a row: it goes back among the rows at the given index (at most the end)
	 * with the given state.
	 *
	 * @return false when the row is not a deleted row of this collection
	 */
	public boolean recovery(DWDataRow row, String state, int assignedIndex) {
		if (!this.removedRows.remove(row)) {
			return false;
		}
		this.rows.add(Math.min(Math.max(assignedIndex, 0), this.rows.size()), row);
		DWDataRowState.setRowState(row, state);
		return true;
	}

	/**
	 * 提交操作
	 *
	 * @param row 指定的行
	 */
	protected void persist(DWDataRow row) {
		// A row that is not deleted is left as it is; only rows in removedRows can be dropped
		// here.
		if (this.removedRows.contains(row)) {
			
			// 仅在此 Row 已回到原始状态时，才从已删除集合中清除
			if (DWDataRowState.isManaged(row)) {
				this.removedRows.remove(row);
			}
		}
	}
	
	@Override public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append(this.getClass().getSimpleName());
		result.append("->");
		result.append(System.lineSeparator());
		result.append(">>> row list (").append(this.size()).append(")").append(System.lineSeparator());
		result.append(this.rows);
		result.append(System.lineSeparator());
		result.append(">>> removed list (").append(this.removedRows.size()).append(")").append(System.lineSeparator());
		result.append(this.removedRows);
		
		return result.toString();
	}
	
}
