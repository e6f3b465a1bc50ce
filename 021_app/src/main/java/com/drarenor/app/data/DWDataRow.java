package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据行
 */
public class DWDataRow implements Serializable {
	
	/** 所属数据集合对象 */
	private transient DWDataRowCollection owner;
	
	/** 父行对象 */
	private transient DWDataRow parentRow;
	
	/** 行数据来源 */
	private Map<String, Object> data = new HashMap<String, Object>();
	
	/** 导入原始数据期间，暂停调用 setDirty() */
	private boolean susspendDirtyReaction = false;
	
	/**
	 * 只允许在 DWDataRowCollection 内进行实体建立
	 *
	 * @param owner 数据行集合的拥有者
	 */
	protected DWDataRow(DWDataRowCollection owner) {
		this(owner, false);
	}
	
	/**
	 * 只允许在 DWDataRowCollection 内进行实体建立
	 *
	 * @param owner 数据行集合的拥有者
	 * @param initDataKeys 是否以数据表的字段初始化行数据
	 */
	protected DWDataRow(DWDataRowCollection owner, boolean initDataKeys) {
		this.owner = owner;
		
		if (initDataKeys) {
			this.initDataKeys();
		}
	}
	
	/**
	 * Row 状态设定为 U (新增或已删除的行不变)
	 */
	private void setDirty() {
		// Set during importOrgData so that loading raw values never flips the state to U.
		if (this.susspendDirtyReaction) {
			return;
		}
		
		// C and D win over U: a new row stays C and a deleted row stays D after later edits.
		if (!this.isNew() && !this.isDeleted()) {
			// This call reenters set(), but the state column is excluded from the dirty check, so
			// it does not recurse.
			this.set(DWDataRowState.COLUMN_NAME_ROW_STATE, DWDataRowState.UPDATE_OPERATION);
		}
	}
	
	/**
	 * <ul>
	 * <li>清空并导入原始数据。
	 * <li>导入期间不因字段变动而改 Row 状态；若原始数据标记为删除，则执行删除。
	 * </ul>
	 *
	 * @param orgData 原始数据
	 */
	protected void importOrgData(Map<String, Object> orgData) {
		// Keys from initDataKeys or an earlier import are dropped; the row holds only orgData's
		// keys afterwards.
		this.data.clear();
		
		this.susspendDirtyReaction = true;
		
		try {
			for (Map.Entry<String, Object> cell : orgData.entrySet()) {
				this.set(cell.getKey(), cell.getValue());
			}
			
			// A row whose imported state is D is moved from rows to removedRows in the owner. The
			// state is set to D again there.
			if (this.isDeleted()) {
				this.delete();
			}
		} finally {
			// Reset in finally so a failing set() (for example a circular DWDataSet value) does
			// not leave dirty tracking switched off.
			this.susspendDirtyReaction = false;
		}
	}
	
	/**
	 * 此为行数据，改过字段也会反应在里头。
	 *
	 * @return 行数据
	 */
	public Map<String, Object> getData() {
		return data;
	}
	
	/**
	 * 建立父子行关系
	 *
	 * @param parentRow 父行
	 */
	protected void setParentRow(DWDataRow parentRow) {
		this.parentRow = parentRow;
	}
	
	/**
	 * 取得父行对象
	 *
	 * @return 父行
	 */
	public DWDataRow getParentRow() {
		return this.parentRow;
	}
	
	/**
	 * @return <ul>
	 * <li>.owner 未指定时返回 null
	 * <li>返回目前所属的数据表
	 * </ul>
	 */
	public DWDataTable getDataTable() {
		return (this.owner == null ? null : this.owner.getOwner());
	}
	
	/**
	 * 取得目前所属的数据集
	 *
	 * @return <ul>
	 *         <li>返回目前所属的数据集
	 *         <li>未所属任何数据表或数据集时返回 null
	 *         </ul>
	 */
	public DWDataSet getDWDataSet() {
		DWDataTable dataTable = this.getDataTable();
		if (dataTable != null && dataTable.getOwner() != null) return dataTable.getOwner().getOwner();
		return null;
	}
	
	/**
	 * 判断当前对象是否为新增的行数据
	 *
	 * @return <ul>
	 *         <li>true = 是新增的行对象
	 *         <li>false = 不是新增的行对象
	 *         </ul>
	 */
	public boolean isNew() {
		// Reads the raw map, so a missing state gives null here rather than the empty string that
		// getState returns.
		String state = DWDataRowState.getRowState(this.getSourceData());
		if (state == null) {
			return false;
		} else {
			return DWDataRowState.CREATRE_OPERATION.equals(state);
		}
	}
	
	/**
	 * 判断当前对象是否已更新的行数据
	 *
	 * @return <ul>
	 *         <li>true = 是更新过的行对象
	 *         <li>false = 不是更新过的行对象
	 *         </ul>
	 */
	public boolean isUpdate() {
		String state = DWDataRowState.getRowState(this.getSourceData());
		if (state == null) {
			return false;
		} else {
			return DWDataRowState.UPDATE_OPERATION.equals(state);
		}
	}
	
	/**
	 * 判断当前对象是否标记删除的行数据
	 *
	 * @return <ul>
	 *         <li>true = 是删除过的行对象
	 *         <li>false = 不是删除的行对象
	 *         </ul>
	 */
	public boolean isDeleted() {
		String state = DWDataRowState.getRowState(this.getSourceData());
		if (state == null) {
			return false;
		} else {
			return DWDataRowState.DELETE_OPERATION.equals(state);
		}
	}
	
	/**
	 * 取得状态
	 *
	 * @return C: 新增 R: 原始数据 U:已更新 D:已删除 空字符串: 无状态
	 */
	public String getState() {
		return DWDataRowState.getRowState(this);
	}
	
	/**
	 * 设定删除标记
	 */
	public void delete() {
		// Throws NullPointerException when the row has no owner. The owner throws when the row is
		// not in its live rows, including a second delete.
		this.owner.delete(this);
	}
	
	/**
	 * 以所属数据表的字段名称初始化行数据的 Key，值为 null。
	 */
	private void initDataKeys() {
		DWDataTable table = this.getDataTable();
		if (table == null) {
			return;
		}
		
		String[] columnNames = table.getColumns().getColumnNames();
		for (String columnName : columnNames) {
			this.data.put(columnName, null);
		}
	}
	
	/**
	 * <ul>
	 * <li>Value 的允许新增或更新的类型。
	 * <ul>
	 * <li>简单的对象，包含 String,Boolean,Byte,Short,Integer,Long 与 JavaObject。
	 * <li>Map：代表单笔连动子行数据
	 * <li>List< Map< String, Object > >：代表连动子行数据的集合
	 * <li>DWDataSet、DWDataTable：转换为连动子行数据
	 * </ul>
	 * </ul>
	 *
	 * @param columnName 字段名称
	 * @param value 字段值
	 * @return 行数据对象
	 */
	@SuppressWarnings("unchecked")
	public DWDataRow set(String columnName, Object value) {
		// Throws NullPointerException when the row has no data table. Unknown columns are still
		// stored, but they never mark the row dirty.
		final boolean isExistsInMetadata = this.checkColumn(columnName);
		
		List<Map<String, Object>> childRows = null;
		String childTableName = null;
		
		if (value instanceof DWDataSet) {
			if (this.getDWDataSet() == value) {
				// Embedding the row's own dataset would make the sync map contain itself.
				throw new DWDataException("13023", "Circular reference dataset value is not allow!");
			}
			
			Map<String, Object> sourceMap = ((DWDataSet) value).getSourceMap();
			if (sourceMap == null || sourceMap.size() == 0) {
				value = null;
			} else if (sourceMap.size() > 1){
				if (sourceMap.containsKey(columnName)) {
					value = sourceMap.get(columnName);
				} else {
					throw new DWDataException("13024", "The value contains more than one data table!");
				}
			} else {
				Map.Entry<String, Object> firstItem = sourceMap.entrySet().iterator().next();
				value = firstItem.getValue();
			}
		} else if (value instanceof DWDataTable) {
			final DWDataTable dataTable = (DWDataTable) value;
			// Compared by identity. A table without an owner throws NullPointerException here.
			if (this.getDWDataSet() == dataTable.getOwner().getOwner()) {
				throw new DWDataException("13025", "DWDataTable is already exist in the dataset!");
			}
			
			final List<Map<String, Object>> rows = new ArrayList<>();
			dataTable.getRows()
			.stream()
			.forEach(row -> {
				rows.add(row.getSourceData());
			});
			
			value = rows;
		}
		
		// 判断是否有连动子资料
		if (value instanceof Map) {
			childRows = new ArrayList<>();
			childRows.add((Map<String, Object>) value);
		} else if (value instanceof List) {
			// Unchecked cast: every element must be a Map, or the child collection fails later.
			childRows = (List<Map<String, Object>>) value;
		}
		
		// 创建关联数据
		if (childRows != null) {
			childTableName = columnName;
			
			// A row outside a dataset throws NullPointerException here, and so do
			// createDataRowInstance and newRow.
			DWDataSet dataset = this.getDWDataSet();
			DWDataTable childDataTable = dataset.getTable(childTableName, false);
			
			if (childDataTable == null) {
				// The child table is created on first use with no columns, and is named after the
				// parent column.
				childDataTable = new DWDataTable(childTableName);
				dataset.getTables().add(childDataTable);
			}
			
			final DWReferenceDataRowCollection refDataRowCollection =
					new DWReferenceDataRowCollection(this.getDataTable(), this, childDataTable, childRows);
			
			// The column stores the live child collection, not the given maps, so get() returns a
			// DWDataRowCollection.
			value = refDataRowCollection;
		}
		
		final Object oldValue = this.data.get(columnName);
		
		// 若有子档，旁路，不会触发 setDirty()
		this.data.put(columnName, value);
		
		// 不是子表
		if (childRows == null) {
			// 字段存在、值有变动且不是状态字段
			if (isExistsInMetadata
					&& oldValue != value
					&& !DWDataRowState.isRowStateColumn(columnName)) {
				// 若是新增/已删除状态，旁路不会触发 setDirty()
				this.setDirty();
			}
		}
		
		return this;
	}
	
	public DWDataRow set(int columnIndex, Object value) {
		final String[] columnNames = this.getDataTable()
		.getColumns()
		.getColumnNames();
		
		// An index outside the column list throws ArrayIndexOutOfBoundsException.
		final String columnName = columnNames[columnIndex];
		
		set(columnName, value);
		
		return this;
	}
	
	/**
	 * 按数据表字段的顺序依次设定字段值。
	 *
	 * @param values 对应的栏位值
	 * @return 行对象
	 */
	public DWDataRow setValueInColumnOrders(Object... values) {
		final String[] columnNames = this.getDataTable()
		.getColumns()
		.getColumnNames();
		
		// values may be shorter than the column list; extra values throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) {
			this.set(columnNames[i], values[i]);
		}
		
		return this;
	}
	
	/**
	 * 使用字段名称取值
	 *
	 * @param <T> 泛型定义的返回的 Class Type
	 * @param columnName 字段名称
	 * @return <ul>
	 *         <li>存在则返回此字段名称的字段值</li>
	 *         <li>不存在则返回 null</li>
	 *         </ul>
	 */
	public <T> T get(String columnName) {
		// The result is discarded; the call only fails early when there is no data table.
		this.checkColumn(columnName);
		
		Object value = this.data.get(columnName);
		if (value == null) {
			return null;
		}
		
		// Unchecked cast: a wrong T fails with ClassCastException at the caller, not here.
		return (T) this.data.get(columnName);
	}
	
	/**
	 * 检查字段是否存在
	 *
	 * @param columnName 字段名称
	 * @return <ul>
	 *         <li>true = 字段存在</li>
	 *         <li>false = 字段不存在</li>
	 *         </ul>
	 */
	private boolean checkColumn(String columnName) {
		return this.getDataTable()
		.getColumns()
		.hasColumn(columnName);
	}
	
	public Object[] getValues() {
		String[] columnNames = this.getDataTable()
		.getColumns()
		.getColumnNames();
		
		Object[] values = new Object[columnNames.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.get(columnNames[i]);
		}
		
		return values;
	}
	
	/**
	 * 提交数据方法
	 */
	public void persist() {
		// A null state makes the row managed, so the owner can then drop it from removedRows.
		this.set(DWDataRowState.COLUMN_NAME_ROW_STATE, null);
		
		this.owner.persist(this);
	}
	
	/**
	 * 移除指定字段名称的栏位
	 *
	 * @param columnName 字段名称
	 */
	protected void removeColumn(String columnName) {
		this.data.remove(columnName);
	}
	
	/**
	 * 取得行数据对象的来源数据集合
	 *
	 * @return 行数据对象的来源数据集合
	 */
	protected Map<String, Object> getSourceData() {
		return this.data;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append(this.getClass().getSimpleName());
		result.append("->");
		result.append(this.data);
		
		return result.toString();
	}
	
}
