/*
 * Holds the usage-stats query filters on top of the cloud and area parameters: time period,
 * grouping columns, column conditions, a debug option map and two mode flags. The add methods
 * create the group and condition collections when first needed. While these collections are unset,
 * the getters return empty immutable collections. The static convert copies these values into a
 * fresh subclass instance taken from a supplier, which is how the cross-cloud variants are built.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import com.drarenor.app.cloud.resources.dao.DWQueryStatsColumnType;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class UsageStatsQueryParams extends CloudAreaQueryParams {

	private TimePeriod timePeriod;
	private Map<String, Object> debugOption;
	private boolean fillZeroUsageIndicatorRow = false;
	/**
	 * 是否为概览查询模式
	 */
	private boolean overviewQueryMode = false;

	private Set<StatsColumnType> groupFields;
	private List<DWQueryStatsColumnType> columnTypeConditions;

	public void setGroupFields(Set<StatsColumnType> groupFields) {
		this.groupFields = groupFields;
	}

	/**
	 * Creates a HashSet on the first call, so duplicates collapse and order is not kept. A set
	 * already passed to setGroupFields is added to in place.
	 */
	public void addGroupField(StatsColumnType columnType) {
		if(this.groupFields == null) {
			this.groupFields = new HashSet<StatsColumnType>();
		}
		this.groupFields.add(columnType);
	}

	/**
	 * Never returns null. The empty set returned while the field is unset rejects add with
	 * UnsupportedOperationException.
	 */
	public Set<StatsColumnType> getGroupFields() {
		if(this.groupFields == null) {
			return Collections.emptySet();
		}
		return this.groupFields;
	}

	public boolean isOverviewQueryMode() {
		return overviewQueryMode;
	}

	public void setOverviewQueryMode(boolean overviewQueryMode) {
		this.overviewQueryMode = overviewQueryMode;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

	public Map<String, Object> getDebugOption() {
		return debugOption;
	}

	public void setDebugOption(Map<String, Object> debugOption) {
		this.debugOption = debugOption;
	}

	public List<DWQueryStatsColumnType> getColumnTypeConditions() {
		if(this.columnTypeConditions == null) {
			return Collections.emptyList();
		}
		return columnTypeConditions;
	}

	public void setColumnTypeConditions(List<DWQueryStatsColumnType> columnTypeConditions) {
		this.columnTypeConditions = columnTypeConditions;
	}

	/**
	 * Creates an ArrayList on the first call, so conditions keep call order and duplicates are
	 * kept.
	 */
	public void addColumnTypeCondition(DWQueryStatsColumnType conditionItem) {
		if(this.columnTypeConditions == null) {
			this.columnTypeConditions = new ArrayList<DWQueryStatsColumnType>();
		}
		this.columnTypeConditions.add(conditionItem);
	}

	public boolean isFillZeroUsageIndicatorRow() {
		return fillZeroUsageIndicatorRow;
	}

	public void setFillZeroUsageIndicatorRow(boolean fillZeroUsageIndicatorRow) {
		this.fillZeroUsageIndicatorRow = fillZeroUsageIndicatorRow;
	}

	/**
	 * The new instance shares the source's group set and condition list instead of copying them,
	 * so a later add on one shows in the other. The debug option map is not copied.
	 */
	public static <T extends UsageStatsQueryParams> T convert(Supplier<T> instanceSupplier, UsageStatsQueryParams source) {
		T instance = instanceSupplier.get();

		instance.setCloud(source.getCloud());
		instance.setArea(source.getArea());
		// A null group field set in the source stays null here; the getter still returns an empty
		// set for it.
		instance.setGroupFields(source.groupFields);
		instance.setTimePeriod(source.getTimePeriod());
		instance.setColumnTypeConditions(source.columnTypeConditions);
		instance.setFillZeroUsageIndicatorRow(source.isFillZeroUsageIndicatorRow());
		instance.setOverviewQueryMode(source.overviewQueryMode);

		return instance;
	}
}
