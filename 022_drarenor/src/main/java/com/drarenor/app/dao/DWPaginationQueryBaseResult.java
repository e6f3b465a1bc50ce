/*
 * Carries one page of a paged query's result in data, beside counts worked out once at
 * construction from the total rows and the page size; the caller then sets the page number and its
 * data, either through setCurrentPage(int, T) or through the two setters.
 */
package com.drarenor.app.dao;

import java.io.Serializable;

/**
 * A page of a paged query, holding its data as T, with the total row count of the query.
 */
public class DWPaginationQueryBaseResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private long rowCount;
	private long pageCount;
	private int pageSize;
	private int currentPage;
	private T data;

	public DWPaginationQueryBaseResult(int pageSize, long rowCount) {
		this.pageSize = pageSize;
		this.rowCount = rowCount;
		// Ceiling division: 25 rows at 10 a page give 24/10+1 = 3 pages, and 20 rows give 2.
		// pageSize must be positive when rowCount is not zero.
		this.pageCount = rowCount == 0 ? 0 : (rowCount - 1) / pageSize + 1;
		this.currentPage = rowCount > 0 ? 1 : 0;
	}

	public void setCurrentPage(int currentPage, T data) {
		this.setCurrentPage(currentPage);
		this.setData(data);
	}

	public void setCurrentPage(int currentPage) {
		if (currentPage < 0) {
			throw new IllegalArgumentException("currentPage must not be negative");
		}
		this.currentPage = currentPage;
	}

	public void setData(T data) {
		this.data = data;
	}

	public T getData() {
		return this.data;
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
}
