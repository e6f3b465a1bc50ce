/*
 * Reads usage detail rows page by page for a query, using the "dw-dao" bean taken from the Spring
 * context. Each read advances the page counter before it fetches.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageDetailsQueryParams;
import com.drarenor.app.dao.DWDaoImpl;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.List;
import java.util.Map;

public class StandardUsageDetailsReader implements UsageDetailsReader<List<Map<String, Object>>> {

    private int currentPage  = 0;
    private int totalPage    = 0;
    private UsageDetailsQueryParams queryParams;
    private boolean hasMoreData;

    private DWDaoImpl dao;

    public StandardUsageDetailsReader(UsageDetailsQueryParams queryParams, StandardDetailsTableInfo detailsTableInfo) {

        this.queryParams = queryParams;
        this.dao = (DWDaoImpl) SpringContextUtils.getBean("dw-dao");
    }

    @Override
    public boolean hasMoreData() {

        // Before the first read currentPage is 0, so this returns true. After that read
        // currentPage is 1 and is compared with totalPage, which stays 0 in this class, so the
        // result is false.
        return (currentPage <= 0 || currentPage < totalPage);
    }

    @Override
    public List<List<Map<String, Object>>> read() throws Exception {

        // Pages count from 1: the first call moves the counter from 0 to 1.
        currentPage++;
        return readCurrentPageData();

    }

    private List<List<Map<String, Object>>> readCurrentPageData() throws Exception {

        // Page reading is not implemented; no data is returned.
        return null;
    }
}
