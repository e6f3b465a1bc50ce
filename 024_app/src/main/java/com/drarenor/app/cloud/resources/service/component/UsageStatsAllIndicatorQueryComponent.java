/*
 * Serves a paged usage-statistics query that covers every indicator at once. The `get` method
 * picks one of two data-access proxies based on the requested time period, then wraps that proxy's
 * page in a service result.
 */
package com.drarenor.app.cloud.resources.service.component;

import com.drarenor.app.cloud.resources.dao.AggregateCalculatingUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.AggregateUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.DWPaginationQueryListMapResult;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.TimePeriodUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

public class UsageStatsAllIndicatorQueryComponent {
    
    @Autowired
    private AggregateUsageStatsDaoProxy aggregateUsageStatsDaoProxy;

    @Autowired
    private AggregateCalculatingUsageStatsDaoProxy aggregateCalculatingUsageStatsDaoProxy;

    /**
     * 一次查询所有指标的用量统计数据
     * @param params 要查询的参数
     * @return 返回查询结果
     * @throws Exception
     */
    public DWPaginationListMapServiceResult get(@Valid @NotNull UsageStatsPageableQueryParams params) throws Exception {
        // Today's figures go through the calculating proxy. Any other period reads from the
        // aggregate proxy. Both branches wrap the page the same way, so callers cannot tell which
        // source answered.
        if(TimePeriodUtils.isToday(params.getTimePeriod())){
            DWPaginationQueryListMapResult paginationQueryResult = this.aggregateCalculatingUsageStatsDaoProxy.queryAll(params);
            return new DWPaginationListMapServiceResult(paginationQueryResult);
        }

        DWPaginationQueryListMapResult paginationQueryResult = this.aggregateUsageStatsDaoProxy.queryAll(params);
        return new DWPaginationListMapServiceResult(paginationQueryResult);
    }
}
