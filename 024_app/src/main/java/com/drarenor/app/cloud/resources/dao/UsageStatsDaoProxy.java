/*
 * Routes usage statistics requests to the first UsageStatsDao in the list whose accept returns
 * true for the given table info, then hands the query or SQL-building call to that dao. Each
 * lookup method repeats the same first-match search. When no dao accepts the table, the method
 * throws a RuntimeException that names the table, using getName with the query's area.
 * parseForUnionAllByTenant reuses parseForUnionAll and wraps its SQL in an outer per-tenant
 * grouping query.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.dao.DWSqlInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UsageStatsDaoProxy {

    private List<UsageStatsDao> statsQueryDaoList;

    /**
     * A null list is replaced by an empty list, so every later lookup ends in the "Can not find
     * the dao" exception rather than a NullPointerException.
     */
    public UsageStatsDaoProxy(List<UsageStatsDao> statsQueryDaoList) {
         if (statsQueryDaoList == null) {
             statsQueryDaoList = Collections.emptyList();
         }

        this.statsQueryDaoList = statsQueryDaoList;
    }

    public List<Map<String, Object>> query(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception {
        // The first accepting dao wins, so list order decides which dao serves a table that
        // several daos accept.
        UsageStatsDao dao = statsQueryDaoList
                .stream()
                .filter( d -> d.accept(tableInfo))
                .findFirst()
                .orElse(null);

        if (dao == null) {
            throw new RuntimeException(String.format("Can not find the dao for statistics table=%s", tableInfo.getName(queryParams.getArea())));
        }

        return dao.query(queryParams, tableInfo);
    }

    DWSqlInfo parseForUnionAll(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo, List<FieldInfo> extraSelectInfo) throws Exception {
        UsageStatsDao dao = statsQueryDaoList
                .stream()
                .filter( d -> d.accept(tableInfo))
                .findFirst()
                .orElse(null);

        if (dao == null) {
            throw new RuntimeException(String.format("Can not find the dao for statistics table=%s", tableInfo.getName(queryParams.getArea())));
        }

        return dao.parseForUnionAll(queryParams, tableInfo, extraSelectInfo);
    }

    DWSqlInfo parseForUnionAllByTenant(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo, List<FieldInfo> extraSelectInfo) throws Exception {
        // Precondition: tableInfo must be a StandardStatsTableInfo, otherwise this cast fails
        // before any dao lookup or SQL building.
        StandardStatsTableInfo standardTableInfo = (StandardStatsTableInfo) tableInfo;

        DWSqlInfo sqlInfo = parseForUnionAll(queryParams, tableInfo, extraSelectInfo);
        String sql = sqlInfo.getSql();

        String sqlFormat =
                "select T.indicatorId,T.indicatorName, T.cloud, T.cloudName, T.area, T.areaName, T.%s AS tenantId, SUM(T.%s) AS usageAmount from ( %s ) as T group by tenantId";

        // The inner union SQL becomes subquery T, and the outer query sums the usage column per
        // tenant. For example, tenant column isvTenantId and amount column amount give
        // "T.isvTenantId AS tenantId, SUM(T.amount) AS usageAmount from ( inner ) as T group by
        // tenantId". The wrapper adds no placeholders, so the inner parameter list is passed on
        // unchanged.
        String tenantSql = String.format(sqlFormat, standardTableInfo.getIsvTenantIdColumnName(), standardTableInfo.getUsageAmountColumnName(), sql);

        return new DWSqlInfo(tenantSql, sqlInfo.getParametersAsList());
    }

    DWSqlInfo parseConditionSql(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception {
        UsageStatsDao dao = statsQueryDaoList
                .stream()
                .filter( d -> d.accept(tableInfo))
                .findFirst()
                .orElse(null);

        if (dao == null) {
            throw new RuntimeException(String.format("Can not find the dao for statistics table=%s", tableInfo.getName(queryParams.getArea())));
        }

        return dao.parseConditionSql(null, queryParams, tableInfo);
    }
}
