/*
 * Holds table-level metadata over a set of DWRdbmsField columns. getPrimaryKeys collects the key
 * columns into a list whose contains ignores case, and relationship analysis relies on that when
 * it matches join columns to keys. getVersionControl and getAutoIncrement scan the columns for the
 * marker attributes and reject a table that has two of either kind. hasConstraint looks a table up
 * in DWMetadataContainer by name and reads its delete-constraint string.
 */
package com.drarenor.app.metadata.rdbms;

import com.drarenor.app.metadata.DWMetadata;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.DWValueAttribute;
import com.drarenor.app.metadata.exceptions.DWMetadataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DWRdbmsMetadata extends DWMetadata<DWRdbmsField> {

	private static final long serialVersionUID = 1L;

	private boolean initialized = false;
	private String versionControl = null;
	private String autoIncrement = null;
	
	public DWRdbmsMetadata() {

	}

	public DWRdbmsMetadata(String name) {
		super(name);
	}

	/**
	 * Example: with key columns "ID" and "Code", contains("id") and contains("CODE") both return
	 * true. A null argument matches only a null entry, and an argument that is not a String falls
	 * back to equals.
	 */
	public Collection<String> getPrimaryKeys() {
		// contains() compares strings case-insensitively
		List<String> primaryKeys = new ArrayList<String>() {
			@Override
			public boolean contains(Object o) {
				if (o == null) {
					for (int i = 0; i < size(); i++) {
						if (get(i) == null) {
							return true;
						}
					}
				} else {
					for (int i = 0; i < size(); i++) {
						if (o instanceof String && get(i) instanceof String
								&& ((String) o).equalsIgnoreCase(get(i))) {
							return true;
						} else if (o.equals(get(i))) {
							return true;
						}
					}
				}

				return false;
			}
		};

		for (DWRdbmsField field : getFields()) {
			if (field.isPrimaryKey()) {
				primaryKeys.add(field.getName());
			}
		}

		return primaryKeys;
	}

	public String getVersionControl() {
		initialize();
		return this.versionControl;
	}

	public String getAutoIncrement() {
		initialize();
		return this.autoIncrement;
	}

	private void initialize() {
		if (this.initialized == false) {
			// 判断是否存在版本控制字段与自增字段
			String verControlName = null;
			String autoIncrementName = null;
			// Both names start as null, so a table with no marked column gives null from both
			// getters.
			for (DWRdbmsField field : getFields()) {
				if (field.hasAttribute(DWRdbmsAttributes.RDBMS_VERSION_CONTROL)) {
					// A second marked column makes the choice ambiguous, so the scan stops with
					// DWMetadataException instead of keeping either name.
					if (verControlName != null) {
						throw new DWMetadataException("There are more than one version control fields!");
					}

					verControlName = field.getName();
				}
				
				if (field.hasAttribute(DWRdbmsAttributes.RDBMS_AUTO_INCREMENT)) {
					if (autoIncrementName != null) {
						throw new DWMetadataException("There are more than one auto increment fields!");
					}

					autoIncrementName = field.getName();
				}
			}

			this.versionControl = verControlName;
			this.autoIncrement = autoIncrementName;
			this.initialized = false;
		}
	}

	public Object getTableDisplayName() {
		return getAttribute(DWRdbmsAttributes.RDBMS_TABLE_DISPLAYNAME);
	}

	public Object getTableDescription() {
		return getAttribute(DWRdbmsAttributes.RDBMS_TABLE_DESCRIPTION);
	}

	public String getHintField() {
		DWValueAttribute<String> hintFieldthis = getAttribute(DWRdbmsAttributes.RDBMS_HINTFIELD);
		return hintFieldthis.getValue();
	}

	private String getDeleteConstraint() {
		DWValueAttribute<String> deleteConstraint = getAttribute(DWRdbmsAttributes.RDBMS_DELETECONSTRAINT);
		return deleteConstraint.getValue();
	}

	/**
	 * Resolves the table by name through DWMetadataContainer as a DWRdbmsMetadata before reading
	 * its delete constraint.
	 */
	public static Boolean hasConstraint(String tableName) {
		DWRdbmsMetadata metadata = DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
		String deleteConstraint = metadata.getDeleteConstraint();

		return BooleanConverter(deleteConstraint);
	}

	/**
	 * Example: "y" or "Y" gives true, while "yes", "n" or "" gives false.
	 */
	private static Boolean BooleanConverter(String deleteConstraint) {

		Boolean haveDeleteConstraint = false;
		if (deleteConstraint.equalsIgnoreCase("y")) {
			haveDeleteConstraint = true;
		}
		return haveDeleteConstraint;
	}
}
