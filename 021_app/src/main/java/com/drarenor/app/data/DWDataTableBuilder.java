/*
 * Gathers row maps grouped by a state label, plus a list of deleted identifiers, and then fills a
 * table in a new or given dataset. Maps added without a state go under a default marker and are
 * imported as they are. Maps under "D" become deleted rows. Any other state is written into each
 * row's "$state" field. Deleted identifiers are turned into deleted rows after all grouped rows.
 * Each one comes either from a full map or by setting the table's single primary key from its
 * metadata.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataTableBuilder
 */
@SuppressWarnings("unchecked")
public class DWDataTableBuilder {
	private String name;
	private DWDataSetBuilder owner;
	private List<Object> deletedOids;

	/**
	 * A marker key for rows added with no state. It is matched ignoring case, so a caller's state
	 * differing from it only in case is treated the same way.
	 */
	private static final String ROW_STATE_DEFAULT = "$defaultImportState";
	// <"state", []>
	private Map<String, List<Map<String, Object>>> rowOrgDatas;

	public DWDataTableBuilder() {

	}

	DWDataTableBuilder(DWDataSetBuilder owner) {
		this.owner = owner;
	}

	public DWDataTableBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public DWDataSetBuilder getOwner() {
		return this.owner;
	}

	public DWDataTableBuilder addRowOrgDatas(List<Map<String, Object>> rowOrgDatas) {
		String state = ROW_STATE_DEFAULT;
		this.addRowOrgDatas(rowOrgDatas, state);
		return this;
	}

	public DWDataTableBuilder addRowOrgDatas(List<Map<String, Object>> rowOrgDatas, String state) {

		if (state == null) {
			// A null state becomes the empty string, which is neither the default marker nor "D".
			// Those rows get "$state" set to "".
			state = "";
		}
		if (this.rowOrgDatas == null) {
			this.rowOrgDatas = new HashMap<>();
		}

		List<Map<String, Object>> stateRowOrgDatas = this.rowOrgDatas.get(state);

		if (stateRowOrgDatas == null) {
			stateRowOrgDatas = new ArrayList<>();
			this.rowOrgDatas.put(state, stateRowOrgDatas);
		}

		// Repeated calls with the same state append to one list, and duplicates are kept.
		stateRowOrgDatas.addAll(rowOrgDatas);

		return this;
	}

	/*
	 * oids:
	 * [
	 * 1,
	 * 2,
	 * ...
	 * ]
	 *
	 * or
	 *
	 * {
	 * ID : 1,
	 * ITEM_NO : 1,
	 * ...
	 * }
	 *
	 */
	public DWDataTableBuilder setDeletedOids(List<Object> oids) {
		this.deletedOids = oids;
		return this;
	}

	public DWDataTable create() {
		DWDataSet dataset = new DWDataSet();
		DWDataTable dataTable = this.create(dataset);
		return dataTable;
	}

	public DWDataTable create(DWDataSet dataset) {
		DWDataTable dt = dataset.newTable(this.name);
		this.buildDataTable(dt);
		return dt;
	}

	public DWDataSet createDataSet() {
		// Only works for a builder made with an owner; the public no-argument constructor leaves
		// it null.
		return this.owner.create();
	}

	private void buildDataTable(DWDataTable dt) {
		// Grouped rows are added first and the rows for deleted identifiers last.
		this.bildDataTableRows(dt);
		this.buildDataTableDelectionRows(dt);
	}

	private void bildDataTableRows(DWDataTable dt) {
		if (this.rowOrgDatas == null) {
			return;
		}

		// Groups come from a HashMap, so the order in which state groups are added to the table is
		// not fixed.
		for (Map.Entry<String, List<Map<String, Object>>> item : this.rowOrgDatas.entrySet()) {
			String state = item.getKey();

			// Rows are created for every group; the default group simply skips the state handling
			// below.
			DWDataRow[] rows = dt.newRows(item.getValue());
			if (DWDataTableBuilder.ROW_STATE_DEFAULT.equalsIgnoreCase(state)) {
				continue;
			}

			for (DWDataRow row : rows) {
				if ("D".equals(state) && !row.isDeleted()) {
					row.delete();
				} else {
					row.set("$state", state);
				}
			}
		}
	}

	private void buildDataTableDelectionRows(DWDataTable dt) {
		if (this.deletedOids == null) {
			return;
		}

		DWRdbmsMetadata metadata = DWMetadataContainer.get(this.name, DWRdbmsMetadata.class);
		Collection<String> pks = metadata.getPrimaryKeys();
		String primaryKey = null;
		// A primary key is chosen only when there is exactly one. With none or several, primitive
		// identifiers are rejected below.
		if (pks.size() == 1) {
			primaryKey = pks.iterator().next();
		}

		for (Object oid : this.deletedOids) {

			DWDataRow row = dt.newRow();
			// For example, with primary keys {ID} the identifier 5 gives a row with ID=5 that is
			// then deleted. With {ID, ITEM_NO} it throws 13026, and any other type throws 13027.
			if (oid instanceof Map) {
				row.importOrgData((Map<String, Object>) oid);
			} else if (oid instanceof String || oid instanceof Number) {
				if (primaryKey == null) {
					throw new DWDataException("13026", "the oid is primitive type, but there are more than one pk!");
				}
				row.set(primaryKey, oid);
			} else {
				throw new DWDataException("13027", "the oid is not map, not support yet!");
			}

			if (!row.isDeleted()) {
				row.delete();
			}
		}
	}
}
