package com.drarenor.app.dao;

import java.io.Serializable;
import java.util.List;

/**
 * A page of beans with the total row count of the query.
 */
public class DWPaginationQueryBeanResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private long rowCount;
	private long pageCount;
	private int pageSize;
	private int currentPage;
	private List<T> data;

	public DWPaginationQueryBeanResult(int pageSize, long rowCount) {
		this.pageSize = pageSize;
		this.rowCount = rowCount;
		this.pageCount = rowCount == 0 ? 0 : (rowCount - 1) / pageSize + 1;
		this.currentPage = rowCount > 0 ? 1 : 0;
	}

	public void setCurrentPage(int currentPage, List<T> data) {
		if (currentPage < 0) {
			throw new IllegalArgumentException("currentPage must not be negative");
		}
		this.currentPage = currentPage;
		this.data = data;
	}

	public long getRowCount() {
		return this.rowCount;
	}

	public long getPageCount() {
		return this.pageCount;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	public List<T> getData() {
		return this.data;
	}
}
