/*
 * Adds a page number and a page size to a query info, both starting at 1. The setters throw
 * IllegalArgumentException on zero or negative values, so both stay at least 1.
 */
package com.drarenor.app.dao;

public class DWPagableQueryInfo
	extends DWQueryInfo {

	private int pageNumber = 1;
    private int pageSize = 1;

	public DWPagableQueryInfo() {
		super();
	}

	public DWPagableQueryInfo(String tableName) {
		super(tableName);
	}

	/**
	 * 当前页码
	 *
	 * @param pageNumber
	 */
	public void setPageNumber(int pageNumber) {
		// Pages count from 1, so the first page is 1, not 0.
		if (pageNumber <= 0) {
			throw new IllegalArgumentException("pageNumber must be grater than 0!");
		}
		this.pageNumber = pageNumber;
	}
	public int getPageNumber() {
		return this.pageNumber;
	}

	/**
	 * 分页大小
	 *
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
		if (pageSize <= 0) {
			throw new IllegalArgumentException("pageSize must be grater than 0!");
		}
		this.pageSize = pageSize;
	}
	public int getPageSize() {
		return this.pageSize;
	}
}
