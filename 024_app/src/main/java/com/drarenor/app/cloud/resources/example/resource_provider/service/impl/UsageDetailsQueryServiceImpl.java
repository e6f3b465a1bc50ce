/*
 * Reads one page of rows from the example_usage_details table through DWDao and copies the page
 * figures and rows into a ResultPojo. The page can be narrowed by app id and consumer id, and
 * tenant filtering is switched off in the operation option. getExampleData builds ten sample rows
 * in memory without touching the database.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.service.impl;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.ResultPojo;
import com.drarenor.app.cloud.resources.example.resource_provider.service.IUsageDetailsQueryService;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class UsageDetailsQueryServiceImpl implements IUsageDetailsQueryService {
    @Autowired
    private DWDao dao;

    @Override
    public ResultPojo<Map<String, Object>> get(QueryParams query) throws Exception {
        // The same name builds the query and later serves as the key that pulls the rows out of
        // the returned dataset, so both uses must match.
        String tableName = "example_usage_details";
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo(tableName);
        queryInfo.setPageNumber(query.getPageNumber());
        queryInfo.setPageSize(query.getPageSize());

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        String appId = query.getCondition().getAppId();
        String consumerId = query.getCondition().getConsumerId();

        // A null or empty id adds no condition, so with both ids missing the page covers the whole
        // table. The consumer id is matched against the callerAppId column.
        if (appId != null && !appId.isEmpty()) {
            queryInfo.getCondition().addEqualInfo("appId", appId);
        }

        if (consumerId != null && !consumerId.isEmpty()) {
            queryInfo.getCondition().addEqualInfo("callerAppId", consumerId);
        }

        DWPaginationQueryResult daoResult = dao.selectWithPage(queryInfo, option);
        // The dataset's source map is keyed by table name, and its value is cast to a list of
        // column-to-value maps for the result.
        List<Map<String, Object>> rowList = (List<Map<String, Object>>) daoResult.getDataSet().getSourceMap().get(tableName);

        ResultPojo<Map<String, Object>> queryResult = new ResultPojo<>();
        queryResult.setCurrentPage(daoResult.getCurrentPage());
        queryResult.setRowCount(daoResult.getRowCount());
        queryResult.setPageSize(daoResult.getPageSize());
        queryResult.setPageCount(daoResult.getPageCount());
        queryResult.setData(rowList);

        return queryResult;
    }

    private List<Map<String, Object>> getExampleData(QueryParams query) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> data = new ArrayList<>();
        // Produces exactly ten rows with fileSize 0 through 9. For example, the fourth row has
        // fileSize 3, consumerId "A" and today's date as createDate.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> row = new HashMap<>();

            row.put("consumerId", "A");
            row.put("appId", "ResourceProviderAppId");
            row.put("fileSize", i);
            row.put("createDate", sdf.format(new Date()));

            data.add(row);
        }
        return data;
    }
}
