package com.drarenor.app.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a batch: the result of each of its items, in order.
 */
public class DWBatchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty and is never replaced; callers add results to the returned list.
	 */
	private List<Object> results = new ArrayList<>();

	public List<Object> getResults() {
		return this.results;
	}
}
