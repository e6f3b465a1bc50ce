/*
 * Holds the outcome of a paged query: total rows, the page count derived from rows and page size,
 * the current page, and that page's data set. The constructor derives the counts, and
 * setCurrentPage with a data set then attaches one page of rows.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataSet;

import java.io.Serializable;

public class DWPaginationQueryResult
	implements Serializable {

	private long rowCount;
    private long pageCount;
    private int pageSize = 5;
    private int currentPage = 1;
    private DWDataSet data;

    public DWPaginationQueryResult(int pageSize, long rowCount) {
		this.pageSize = pageSize;
		this.rowCount = rowCount;
		// Ceiling division in integers. For example, 11 rows at size 5 give 10/5+1 = 3 pages, and
		// 10 rows give 9/5+1 = 2. A page size of 0 with rows throws ArithmeticException.
		this.pageCount = rowCount == 0 ?  0 : (rowCount - 1) / pageSize + 1;
		// An empty result reports page 0 rather than 1.
		this.currentPage = rowCount > 0 ? 1 : 0;
	}

    public void setCurrentPage(int currentPage,DWDataSet datas) {
    	// Zero passes this check, which matches the page 0 that an empty result starts with.
    	if (currentPage < 0){
    		throw new IllegalArgumentException("pageSize must be greater than zero");
    	}
        this.currentPage = currentPage;
        this.data=datas;
	}

    public long getRowCount() {
        return rowCount;
    }

    public long getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public DWDataSet getDataSet() {
        return data;
    }

    /**
     * The page's data set, as callers that read it as the result's data name it.
     */
    public DWDataSet getData() {
        return data;
    }

    public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	public void setPageCount(long pageCount) {
		this.pageCount = pageCount;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setDataSet(DWDataSet dataset) {
		this.data=dataset;
	}

}
