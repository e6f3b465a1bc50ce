package com.drarenor.app.data;

import com.drarenor.app.dao.DWQueryCondition;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the condition a row is written with (e.g. a DWBatchCondition that deletes by condition
 * instead of by primary key), outside the row's own data.
 */
public final class DWDataRowCondition {

	/**
	 * WeakHashMap drops an entry once its row is no longer referenced elsewhere. Keys match by the
	 * row's equals and hashCode. Access is synchronized because WeakHashMap is not thread-safe.
	 */
	private static final Map<DWDataRow, DWQueryCondition> conditions = new WeakHashMap<>();

	private DWDataRowCondition() {
	}

	public static synchronized void setRowCondition(DWDataRow row, DWQueryCondition condition) {
		// A null condition removes the row's entry.
		if (condition == null) {
			conditions.remove(row);
		} else {
			conditions.put(row, condition);
		}
	}

	public static synchronized DWQueryCondition getRowCondition(DWDataRow row) {
		return conditions.get(row);
	}
}
