package com.drarenor.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a data set from table builders: rows by state and deleted oids per table.
 */
public class DWDataSetBuilder {

	private List<DWDataTableBuilder> tableBuilders = new ArrayList<>();

	public DWDataTableBuilder addTable(String name) {
		// Tables keep call order; adding the same name twice gives two builders.
		DWDataTableBuilder tableBuilder = new DWDataTableBuilder(this).setName(name);
		this.tableBuilders.add(tableBuilder);
		return tableBuilder;
	}

	/**
	 * A new data set holding one table for each table builder, in the order they were added.
	 */
	public DWDataSet create() {
		// Each call builds a new set from the current builders, so create can be called again
		// after more tables are added.
		DWDataSet dataset = new DWDataSet();
		for (DWDataTableBuilder tableBuilder : this.tableBuilders) {
			tableBuilder.create(dataset);
		}
		return dataset;
	}
}
