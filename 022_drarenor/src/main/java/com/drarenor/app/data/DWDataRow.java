/*
 * Holds one row of a data table: cell values in an insertion-ordered map, with the change state
 * kept in a special $state cell of that map. The row reaches its table through its owner
 * collection and its dataset through the table's owner chain; delete, recovery and persist are
 * passed to the owner. Setting a cell can turn a DWDataSet, DWDataTable, Map or List value into a
 * child DWReferenceDataRowCollection, bound to a dataset table of the same name. Giving a known
 * column a new scalar value marks the row as updated.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.data.exceptions.DWDataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DWDataRow implements Serializable {

	/**
	 * Only data is serialized; after deserialization parentRow and owner are null, so getDataTable
	 * returns null.
	 */
	private transient DWDataRow parentRow;
	private transient DWDataRowCollection owner;
	
	private Map<String, Object> data = new LinkedHashMap<String, Object>();
	
	/**
	 * While true, setDirty does nothing; importOrgData raises it during loading so imported values
	 * do not mark the row as updated.
	 */
	private boolean susspendDirtyReaction = false;
	
	protected DWDataRow(DWDataRowCollection owner) {
		this(owner, false);
	}
	
	protected DWDataRow(DWDataRowCollection owner, boolean initDataKeys) {
		this.owner = owner;
		if(initDataKeys) {
			this.initDataKeys();
		}
	}
	
	/**
	 * Writes 'U' into $state through set, unless dirty reactions are suspended or the row already
	 * reads as 'C' or 'D'.
	 */
	private void setDirty() {
		if(this.susspendDirtyReaction) {
			return;
		}
		
		//CREATED or DELETED state will not change 
		if(this.isNew() || this.isDeleted()) {
			return;
		}

		this.set("$state", "U");
	}
	
	protected void importOrgData(Map<String, Object> orgData) {
		
		data.clear();
		
		//import data via set method in case the cell value is data structure such as DWDataSet or Map
		this.susspendDirtyReaction = true;
		try {
			for(Map.Entry<String,Object> cell : orgData.entrySet()) {
				this.set(cell.getKey(), cell.getValue());
			}

			// If the imported cells carry the 'D' state, delete is called so the owner collection
			// also treats the row as deleted.
			if(this.isDeleted()) {
				this.delete();
			}
		} finally {
			this.susspendDirtyReaction = false;
		}

	}
	
	public Map<String,Object> getData() {
		return data;
	}
	
	protected void setParentRow(DWDataRow parentRow) {
		this.parentRow = parentRow;
	}
	
	public DWDataRow getParentRow() {
		return this.parentRow;
	}
	
	public DWDataTable getDataTable() {
		return owner == null ? null : owner.getOwner();
	}
	
	public DWDataSet getDWDataSet() {
		DWDataTable dataTable = this.getDataTable();
		
		return dataTable == null || dataTable.getOwner() == null
				? null : dataTable.getOwner().getOwner(); 			
	}
	
	/**
	 * The state is read from the cell map; a null state counts as not new, and isUpdate and
	 * isDeleted follow the same null rule.
	 */
	public boolean isNew() {
		String state = DWDataRowState.getRowState(this.getSourceData());
		if(state == null) {
			return false;
		} else {
			return "C".equals(state);
		}
	}
	
	public boolean isUpdate() {
		String state = DWDataRowState.getRowState(this.getSourceData());
		if(state == null) {
			return false;
		} else {
			return "U".equals(state);
		}
	}
		
	public boolean isDeleted() {
		String state = DWDataRowState.getRowState(this.getSourceData());
		if(state == null) {
			return false;
		} else {
			return "D".equals(state);
		}
	}
	
	public String getState() {
		return DWDataRowState.getRowState(this);
	}
	
	public DWDataRow setCondition(DWQueryCondition condition) {
		DWDataRowCondition.setRowCondition(this, condition);
		return this;
	}
	
	public DWQueryCondition getCondition() {
		return DWDataRowCondition.getRowCondition(this);
	}

	public DWDataRow setState(String state) {
		DWDataRowState.setRowState(this, state);
		return this;
	}
	
	public void delete() {
		owner.delete(this);
	}
	
	public boolean recovery() {
		return owner.recovery(this);
	}
	
	public boolean recovery(String state) {
		return owner.recovery(this,state);
	}
	
	public boolean recovery(int assignedIndex) {
		return owner.recovery(this, assignedIndex);
	}
	
	public boolean recovery(String state,int assignedIndex) {
		return owner.recovery(this, state, assignedIndex);
	}
	
	/**
	 * Puts every column name of the owning table into the map with a null value, so the cells
	 * follow column order; with no table the map stays empty.
	 */
	private void initDataKeys() {
		DWDataTable table = this.getDataTable();
		
		if(table == null) {
			return;
		}
		
		String[] columnNames = table.getColumns().getColumnNames();
		for(String columnName : columnNames) {
			data.put(columnName, null);
		}
	}
	
	public DWDataRow set(String columnName, Object value)  {		
		
		// The metadata check only decides dirty marking below; a column that is not in the
		// metadata is still stored.
		boolean isExistsInMetadata = this.checkColumn(columnName);
		
		List<Map<String, Object>> childRows = null;
		String childTableName = null;
		
		// A dataset value is unwrapped to the content of one table: an empty source map gives
		// null, a single entry gives its value, and several entries need one keyed by columnName,
		// else DWDataException is thrown.
		if(value instanceof DWDataSet) {
			if(this.getDWDataSet() == (DWDataSet)value) {
				throw new DWDataException("13023", "Circular reference dataset value is not allow!");
			}
			
			Map<String, Object> sourceMap = ((DWDataSet)value).getSourceMap();
			if(sourceMap == null || sourceMap.size() == 0) {
				value = null;
			} else {
				if(sourceMap.size() > 1) {
					if(sourceMap.containsKey(columnName)) {
						value = sourceMap.get(columnName);
					} else {
						throw new DWDataException("13024", "The value contains more than one data table!");
					}
				} else {
					Map.Entry<String, Object> firstItem = sourceMap.entrySet().iterator().next();
					value = firstItem.getValue();
				}
			}
		} else if(value instanceof DWDataTable) {
			DWDataTable dataTable = (DWDataTable)value;
			if(dataTable.getOwner() != null && this.getDWDataSet() == dataTable.getOwner().getOwner()) {
				throw new DWDataException("13025", "DWDataTable is already exist in the dataset!");
			}
			
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			dataTable.getRows().stream().forEach(row -> {rows.add(row.getSourceData());});
			
			value = rows;
		}
		
		// A Map becomes a single child row, except under $info or cust_field, where it is stored
		// as a plain value; any List is taken as child rows.
		if(value instanceof Map && !"$info".equalsIgnoreCase(columnName)) {
			if(!"cust_field".equalsIgnoreCase(columnName)) {
				childRows = new ArrayList<>();
				childRows.add((Map<String, Object>)value);
			}
		} else if(value instanceof List) {	
			childRows = (List<Map<String, Object>>)value;
		}
		
		// Child rows are bound to a dataset table named after the column, which is created and
		// added when absent, and the cell then holds the reference collection instead of the raw
		// rows.
		if(childRows != null) {
			childTableName = columnName;
			
			DWDataSet dataset = this.getDWDataSet();
			DWDataTable childDataTable = dataset.getTable(childTableName,false);
			if(childDataTable == null) {
				childDataTable = new DWDataTable(childTableName);
				dataset.getTables().add(childDataTable);
			}

			DWReferenceDataRowCollection refDataRowCollection = 
					new DWReferenceDataRowCollection(this.getDataTable(), this, childDataTable, childRows);
			
			value = refDataRowCollection;
		}
		
		Object oldValue = data.get(columnName);
		
		data.put(columnName, value);
		
		//check if the data row is dirty.
		if(childRows == null && isExistsInMetadata && oldValue != value) {
			if(!DWDataRowState.isRowStateColumn(columnName)) {
				this.setDirty();
			}
		}

		return this;
	}
	
	//use index number to set value, the index number is column order
	public DWDataRow set(int columnIndex, Object value){
		
		String[] columnNames = this.getDataTable().getColumns().getColumnNames();
		String columnName = columnNames[columnIndex];
		
		this.set(columnName, value);
		
		return DWDataRow.this;
	}
	
	/**
	 * Values are matched to columns by position from the first; fewer values leave the remaining
	 * cells unchanged, and more values than columns throw ArrayIndexOutOfBoundsException partway
	 * through.
	 */
	public DWDataRow setValueInColumnOrders(Object... values) {
		String[] columnNames = this.getDataTable().getColumns().getColumnNames();
		
		for(int i=0;i < values.length;i++) {
			this.set(columnNames[i], values[i]);
		}
		
		return this;
	}
	
	private boolean checkColumn(String columnName){
		return this.getDataTable().getColumns().hasColumn(columnName);
	}
	
	public Object[] getValues() {
		
		String[] columnNames = this
				.getDataTable()
				.getColumns()
				.getColumnNames();
		
		Object[] values = new Object[columnNames.length];
				
		for(int i=0;i < values.length;i++) {
			values[i] = this.get(columnNames[i]);
		}
		
		return values;
	}
	
	/**
	 * The stored value is cast unchecked to the caller's type, so a wrong type fails with
	 * ClassCastException at the caller's assignment, not here.
	 */
	public <T> T get(String columnName){
		this.checkColumn(columnName);
		Object value = data.get(columnName);
		
		if(value == null) {
			return null;
		}
		
		return (T) data.get(columnName);
	}

	/**
	 * Clears the $state cell through set before passing the row to the owner's persist.
	 */
	public void persist() {
		this.set("$state", null);
		
		owner.persist(DWDataRow.this);
	}
	
	protected void removeColumn(String columnName) {
        data.remove(columnName);
    }
	
	protected Map<String,Object> getSourceData() {
		return data;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		result.append(this.getClass().getSimpleName()).append("->").append(data);
		
		return result.toString();
	}
}
