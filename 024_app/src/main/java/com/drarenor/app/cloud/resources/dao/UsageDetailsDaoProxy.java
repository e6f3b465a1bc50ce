/*
 * Routes each details query to the first registered UsageDetailsDao that accepts the table. The
 * list order decides which DAO wins when more than one accepts. A null list is treated as empty,
 * and in that case every query throws.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageDetailsQueryParams;

import java.util.Collections;
import java.util.List;

/**
 * 使用量明细表的数据查询DAO代理
 */
public class UsageDetailsDaoProxy {
    private List<UsageDetailsDao> detailsQueryDaoList;

    public UsageDetailsDaoProxy(List<UsageDetailsDao> detailsQueryDaoList) {
        if (detailsQueryDaoList == null) {
            detailsQueryDaoList = Collections.emptyList();
        }
        this.detailsQueryDaoList = detailsQueryDaoList;
    }

    public DWPaginationQueryListMapResult query(UsageDetailsQueryParams queryParams, DetailsTableInfo tableInfo) throws Exception {
        // The first DAO in list order whose accept returns true handles the query.
        UsageDetailsDao dao = this.detailsQueryDaoList.stream().filter(d -> d.accept(tableInfo)).findFirst().orElse(null);
        if (dao == null) {
            // A table that no DAO accepts is reported with its area-specific name.
            throw new RuntimeException(String.format("Can not find the dao for details table=%s", tableInfo.getName(queryParams.getArea())));
        }

        DWPaginationQueryListMapResult result = dao.query(queryParams, tableInfo);
        return result;
    }
}
