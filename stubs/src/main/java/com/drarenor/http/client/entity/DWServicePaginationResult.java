// Stand-in for the maker's DW HTTP client library (com.drarenor.http): one page of a service result,
// written out as JSON by field.
package com.drarenor.http.client.entity;

public class DWServicePaginationResult<S, D> {

    private S success;
    private D data;
    private int pageSize;
    private long rowCount;
    private long pageCount;
    private int currentPage;

    public void setSuccess(S success) {
        this.success = success;
    }

    public void setData(D data) {
        this.data = data;
    }

    public D getData() {
        return data;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public void setPageCount(long pageCount) {
        this.pageCount = pageCount;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
