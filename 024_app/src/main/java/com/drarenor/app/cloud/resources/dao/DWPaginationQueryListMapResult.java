/*
 * A paged query result whose setData passes the rows through
 * UsageDataUtils.convertUnitAndAmountValue before storing them, so rows set through it reach
 * callers converted.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWPaginationQueryBaseResult;
import com.drarenor.app.dao.DWPaginationQueryResult;

import java.util.List;
import java.util.Map;

public class DWPaginationQueryListMapResult extends DWPaginationQueryBaseResult<List<Map<String, Object>>> {

    public DWPaginationQueryListMapResult(DWPaginationQueryResult sourceResult) {
        super(sourceResult.getPageSize(), sourceResult.getRowCount());

        // Reads the primary table's rows out of the source data set's map and hands them over
        // together with the source's current page.
        String primaryTableName = sourceResult.getDataSet().getTables().getPrimaryTable().getName();
        List<Map<String, Object>> listResult = (List<Map<String, Object>>) sourceResult.getDataSet().getSourceMap().get(primaryTableName);

        setCurrentPage(sourceResult.getCurrentPage(), listResult);
    }

    public DWPaginationQueryListMapResult(int pageSize, long rowCount) {
        super(pageSize, rowCount);
    }

    @Override
    public void setData(List<Map<String, Object>> data) {
        UsageDataUtils.convertUnitAndAmountValue(data);
        super.setData(data);
    }
}
