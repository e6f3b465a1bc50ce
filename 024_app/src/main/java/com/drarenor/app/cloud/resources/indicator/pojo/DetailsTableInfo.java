/*
 * Base description of a usage details table: a base name that is turned into the real per-area
 * table name, and a per-area partitioned flag. Subclasses map each StatsColumnType to their own
 * column name.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.cloud.resources.indicator.ValidationUtils;

import java.util.Set;
import java.util.TreeSet;

/**
 * 明细表信息
 * 
 */
public abstract class DetailsTableInfo {

	private String name;

	/**
	 * The stored name is a base name; ValidationUtils.getRealTableName derives the actual table
	 * name for the given area.
	 */
	public String getName(String area) {
		return ValidationUtils.getRealTableName(this.name, area);
	}

	public void setName(String name) {
		this.name = name;
	}

	public DetailsTableInfo(String name) {
		this.name = name;
	}

	/**
	 * Areas pass through ValidationUtils.getArea before they are stored or looked up, and the set
	 * ignores case, so both calls must use this same normalisation. Marking an area twice has no
	 * further effect.
	 */
	private Set<String> partitionedAreaSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	public void setPartitioned(String area) {
		String realArea = ValidationUtils.getArea(area);
		partitionedAreaSet.add(realArea);
	}

	public boolean isPartitioned(String area) {
		String realArea = ValidationUtils.getArea(area);
		return partitionedAreaSet.contains(realArea);
	}

	public abstract String getColumnName(StatsColumnType columnType);
}
