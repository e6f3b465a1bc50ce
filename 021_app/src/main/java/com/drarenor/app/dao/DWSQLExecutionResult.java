/*
 * Tallies the rows inserted, updated and deleted per table, plus the keys generated per table, for
 * one SQL execution. Table names are lower-cased on the way in. The first table counted becomes
 * the primary table, and the getters that take no table report on it. Each table keeps its insert,
 * update and delete counts side by side under one-letter catalog keys, and -1 marks a table or
 * catalog that was never counted.
 */
package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWSQLExecutionResult {
	private static final String CATALOG_INSERT = "C";
	private static final String CATALOG_UPDATE = "U";
	private static final String CATALOG_DELETE = "D";

	/**
	 * Maps each lower-cased table name to a map from catalog key to running total.
	 */
	private Map<String, Map<String, Integer>> countInfo = new HashMap<>();
	private Map<String, List<Object>> generatedKeys = new HashMap<>();
	/**
	 * Stays null until the first count, so the primary-table getters return -1 before then.
	 */
	private String primaryTable = null;

	protected void addInsertCount(String tableName, int count) {
		this.addCount(tableName, CATALOG_INSERT, count);
	}
	protected void addUpdateCount(String tableName, int count) {
		this.addCount(tableName, CATALOG_UPDATE, count);
	}
	public void addDeleteCount(String tableName, int count) {
		this.addCount(tableName, CATALOG_DELETE, count);
	}
	private void addCount(String tableName, String catalog, int count) {
		if (tableName == null || tableName.isEmpty()) {
			throw new IllegalArgumentException("tableName is null or empty!");
		}
		tableName = tableName.toLowerCase();

		// Only the first count of all sets the primary table. For example, counting "Orders" and
		// then "Items" leaves the primary table as "orders".
		if (this.countInfo.size() == 0) {
			this.primaryTable = tableName;
		}

		Map<String, Integer> catalogCountInfo = this.countInfo.get(tableName);
		if (catalogCountInfo == null) {
			catalogCountInfo = new HashMap<>();
			this.countInfo.put(tableName, catalogCountInfo);
		}

		// A missing catalog starts at 0, so repeated calls add up: inserts of 3 and then 2 give 5.
		if (!catalogCountInfo.containsKey(catalog)) {
			catalogCountInfo.put(catalog, 0);
		}

		int currentCount = catalogCountInfo.get(catalog) + count;

		catalogCountInfo.put(catalog, currentCount);
	}

	public void addGeneratedKeys(String tableName, List<Object> keys) {
		if (tableName == null || tableName.isEmpty()) {
			throw new IllegalArgumentException("tableName is null or empty!");
		}
		// A null key list is ignored and creates no entry for the table.
		if (keys == null) {
			return;
		}
		String tableKey = tableName.toLowerCase();
		List<Object> currentKeys = this.generatedKeys.get(tableKey);
		if (currentKeys == null) {
			currentKeys = new ArrayList<>();
			this.generatedKeys.put(tableKey, currentKeys);
		}

		currentKeys.addAll(keys);
	}

	public List<Object> getGeneratedKeys(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			throw new IllegalArgumentException("tableName is null or empty!");
		}
		// Looks up the name case-insensitively by lower-casing it. A table with no keys gets an
		// immutable empty list.
		if (!this.generatedKeys.containsKey(tableName.toLowerCase())) {
			return Collections.emptyList();
		}

		return this.generatedKeys.get(tableName.toLowerCase());
	}

	public Map<String, List<Object>> getGeneratedKeys() {
		// The map is read-only, but the lists in it are the stored lists themselves.
		return Collections.unmodifiableMap(this.generatedKeys);
	}

	public int getCount() {
		return this.getCountByTable(this.primaryTable);
	}
	public int getInsertCount() {
		return this.getCountByTableCatalog(this.primaryTable, CATALOG_INSERT);
	}
	public int getUpdateCount() {
		return this.getCountByTableCatalog(this.primaryTable, CATALOG_UPDATE);
	}
	public int getDeleteCount() {
		return this.getCountByTableCatalog(this.primaryTable, CATALOG_DELETE);
	}
	private int getCountByTableCatalog(String tableName, String catalog) {

		if (tableName == null || tableName.isEmpty()) {
			// -1 means nothing was recorded, which is different from a recorded count of 0.
			return -1;
		}

		if (!this.countInfo.containsKey(tableName.toLowerCase())) {
			return -1;
		}

		Integer count = this.countInfo.get(tableName.toLowerCase()).get(catalog);

		if (count == null) {
			return -1;
		}

		return count;
	}

	public int getAllTablesCount() {
		int totalCount = 0;

		for (Map.Entry<String, Map<String, Integer>> item : this.countInfo.entrySet()) {
			// Sums every catalog of every table. For example, 3 inserts in one table and 2 deletes
			// in another give 5.
			totalCount += item.getValue().values().stream().mapToInt(Integer::intValue).sum();
		}

		return totalCount;
	}

	public int getCountByTable(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return -1;
		}

		// Looks the name up as given, while stored names are lower case. getCount passes the
		// primary table, which is already lower-cased.
		if (!this.countInfo.containsKey(tableName)) {
			return -1;
		}

		int totalCount = this.countInfo.get(tableName).values().stream().mapToInt(Integer::intValue).sum();

		return totalCount;
	}

	/**
	 * Get affected count of one table
	 *
	 * @param tableName Table
	 * @return Count. -1 means no affected
	 */
	public int getTotalCountByTable(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return -1;
		}

		// Lower-cases the name before the lookup, so "ORDERS" and "orders" reach the same totals.
		if (!this.countInfo.containsKey(tableName.toLowerCase())) {
			return -1;
		}

		int totalCount = this.countInfo.get(tableName.toLowerCase()).values().stream().mapToInt(Integer::intValue).sum();

		return totalCount;
	}
}
