/*
 * Models a deprecated one-to-many relationship field, holding its detail table and join columns in
 * an attribute, not in fields of its own; each accessor fetches that attribute by name and casts
 * it.
 */
package com.drarenor.app.metadata.rdbms;

import java.util.Map;

@Deprecated
public class DWRdbmsOneToManyField extends DWRdbmsField{

	
	public DWRdbmsOneToManyField(){
		
	}
	
	public DWRdbmsOneToManyField(String name, String detailTable){
		// Fixes the field type to "ONETOMANY".
		super(name, "ONETOMANY","");
		DWRdbmsRelationshipAttribute attribute = new DWRdbmsRelationshipAttribute(null,detailTable);
			this.addAttribute(attribute );
	}

	/**
	 * Returns this so join-column pairs can be chained.
	 */
	public DWRdbmsOneToManyField addJoinColumn(String masterColumn, String detailColumn){
		// The cast throws ClassCastException unless the stored attribute is a
		// DWOneToManyAttribute.
		DWOneToManyAttribute attribute = (DWOneToManyAttribute) this.getAttribute(DWOneToManyAttribute.NAME);
		attribute.addJoinColumn(masterColumn, detailColumn);
		return this;
	}
	
	
	/**
	 * @return the detailTable
	 */
	public String getDetailTableName() {
		DWOneToManyAttribute attribute = (DWOneToManyAttribute) this.getAttribute(DWOneToManyAttribute.NAME);
		return attribute.getDetailTableName();
	}
	
	public Map<String, String> getJoinColumns() {
		DWOneToManyAttribute attribute = (DWOneToManyAttribute) this.getAttribute(DWOneToManyAttribute.NAME);
		return attribute.getJoinColumns();
	}
	
}
