/*
 * Relationship info whose primary name is read live from an attached table, so it follows renames.
 * getPrimary needs setDataTable to have been called first.
 */
package com.drarenor.app.data;

/*
 * 可变动的relationship信息
 */
@Deprecated
public class DWMutableRelationshipInfo extends DWRelationshipInfo {
	
	private DWDataTable source;
	
	public DWMutableRelationshipInfo() {
		super();
	}
	
	public DWMutableRelationshipInfo(String reference) {
		super();
		this.reference = reference;
	}
	
	public void setDataTable(DWDataTable dataTable) {
		this.source = dataTable;
	}

	@Override
	public String getPrimary() {
		return this.source.getName();
	}

	@Override
	public String getReference() {
		return this.reference;
	}
}
