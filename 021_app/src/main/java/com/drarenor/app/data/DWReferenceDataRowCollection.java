/*
 * A row collection whose rows are created inside a referenced table, each linked to a parent row.
 * The constructor imports every given map as one new row.
 */
package com.drarenor.app.data;

import java.util.List;
import java.util.Map;

/*
 * 引用数据所属的集合
 *
 */
public class DWReferenceDataRowCollection extends DWDataRowCollection {
	
	private static final long serialVersionUID = 1L;
	private transient DWDataRow parentRow;
	private DWDataTable refDataTable;
	
	protected DWReferenceDataRowCollection(DWDataTable owner, DWDataRow parentRow, DWDataTable refDataTable, 
			List<Map<String, Object>> refOrgRows) {
		super(owner);
		// Both fields are set before the import loop because createDataRowInstance reads them.
		this.parentRow = parentRow;
		this.refDataTable = refDataTable;
		
		for (Map<String, Object> refOrgRow : refOrgRows) {
			DWDataRow newRow = this.newRow();
			newRow.importOrgData(refOrgRow);
		}
	}
	
	@Override
	protected DWDataRow createDataRowInstance() {
		DWDataRow row = refDataTable.getRows().newRow();
		row.setParentRow(parentRow);
		return row;
	}
}
