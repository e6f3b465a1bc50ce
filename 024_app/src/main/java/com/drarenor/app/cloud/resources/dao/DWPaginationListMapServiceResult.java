/*
 * Carries one page of list-of-map rows and its paging figures as a service result. It can be built
 * from a raw page size and row count, from the primary table of a DWPaginationQueryResult, or by
 * copying a DWPaginationQueryListMapResult.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.http.client.entity.DWServicePaginationResult;

import java.util.List;
import java.util.Map;

public class DWPaginationListMapServiceResult extends DWServicePaginationResult<Boolean, List<Map<String, Object>>> {

    /**
     * Example: rowCount 45 and pageSize 20 give (44/20)+1 = 3 pages; rowCount 0 gives 0 pages and
     * page 0. A pageSize of 0 with rows throws ArithmeticException.
     */
    public DWPaginationListMapServiceResult(int pageSize, long rowCount) {
        setPageSize(pageSize);
        setRowCount(rowCount);

        setPageCount(rowCount == 0 ? 0 : ((rowCount - 1) / pageSize) + 1);
        setCurrentPage(rowCount > 0 ? 1 : 0);

        setSuccess(true);
    }

    public DWPaginationListMapServiceResult(DWPaginationQueryResult sourceResult) {
        setPageSize(sourceResult.getPageSize());
        setRowCount(sourceResult.getRowCount());
        setCurrentPage(sourceResult.getCurrentPage());

        // Only the primary table's rows are taken from the data set's source map; unlike the first
        // constructor, this one does not set success.
        String primaryTableName = sourceResult.getDataSet().getTables().getPrimaryTable().getName();
        List<Map<String, Object>> listResult = (List<Map<String, Object>>) sourceResult.getDataSet().getSourceMap().get(primaryTableName);

        setPageCount(sourceResult.getPageCount());
        setData(listResult);
    }

    public DWPaginationListMapServiceResult(DWPaginationQueryListMapResult sourceResult) {
        setPageSize(sourceResult.getPageSize());
        setRowCount(sourceResult.getRowCount());
        setPageCount(sourceResult.getPageCount());
        setCurrentPage(sourceResult.getCurrentPage());

        setData(sourceResult.getData());
    }
}
