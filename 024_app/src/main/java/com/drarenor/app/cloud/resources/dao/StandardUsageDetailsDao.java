/*
 * Reads one page of rows from a standard usage details table on behalf of the current caller.
 * accept admits only StandardDetailsTableInfo tables whose name matches a registered name,
 * ignoring case. query builds a paged query on the area-specific table name and adds an optional
 * date-time range. It then adds a tenant restriction chosen from the caller's authorization and
 * runs the query with the DAO's own tenant handling switched off. Names must be registered through
 * addAcceptableName before accept can match any table.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.pojo.UsageDetailsQueryParams;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriodUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 标准的使用量明细表的数据查询DAO
 */
public class StandardUsageDetailsDao implements UsageDetailsDao {

    @Autowired
    private DWDao dao;

    /**
     * Names that accept compares against, ignoring case; while the list is empty, accept returns
     * false for every table.
     */
    private List<String> acceptableNames = new ArrayList<>();

    public void addAcceptableName(String acceptableName) {
        this.acceptableNames.add(acceptableName);
    }

    @Override
    public boolean accept(DetailsTableInfo tableInfo) {
        if (!(tableInfo instanceof StandardDetailsTableInfo)) {
            return false;
        }

        // The name is resolved with a null area, so matching uses the area-independent name while
        // query uses the request's area.
        String tableName = tableInfo.getName(null);
        return this.acceptableNames.stream().anyMatch(tableName::equalsIgnoreCase);
    }

    @Override
    public DWPaginationQueryListMapResult query(UsageDetailsQueryParams queryParams, DetailsTableInfo tableInfo) throws Exception {
        // The cast relies on accept having returned true for this table; any other
        // DetailsTableInfo type throws ClassCastException here.
        StandardDetailsTableInfo standardTableInfo = (StandardDetailsTableInfo) tableInfo;
        String tableName = tableInfo.getName(queryParams.getArea());

        DWPagableQueryInfo pageableQueryInfo = new DWPagableQueryInfo(tableName);
        // Page number and size are passed through unchanged from the request.
        pageableQueryInfo.setPageNumber(queryParams.getPageNumber());
        pageableQueryInfo.setPageSize(queryParams.getPageSize());

        //时间范围条件
        this.attachTimePeriodCondition(pageableQueryInfo, queryParams, standardTableInfo);
        //租户ID条件(当前是ISV的租户ID)
        this.attachTenantIdCondition(pageableQueryInfo, queryParams, standardTableInfo);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant handling is turned off so the explicit filter from attachTenantIdCondition
        // decides the rows; for Drarenor users with no tenant given, no tenant filter is applied
        // at all.
        option.setTenantEnabled(false);
        DWPaginationQueryResult result = this.dao.selectWithPage(pageableQueryInfo, option);

        return new DWPaginationQueryListMapResult(result);
    }

    /**
     * A missing period adds no time condition; any period that is not a DateTimePeriod throws
     * before a condition is added.
     */
    private void attachTimePeriodCondition(DWQueryInfo queryInfo, UsageDetailsQueryParams queryParams, StandardDetailsTableInfo tableInfo) throws ParseException {
        TimePeriod timePeriod = queryParams.getTimePeriod();
        if (timePeriod == null) {
            return;
        }

        if (!(timePeriod instanceof DateTimePeriod)) {
            throw new DWRuntimeException(String.format("StandardUsageDetailsDao not support this time period=%s", timePeriod.getClass()));
        }

        // Restricts the usage date-time column to the period's start and end times.
        queryInfo.addBetweenInfo(tableInfo.getUsageDateTimeColumnName(), timePeriod.getStartTime(), timePeriod.getEndTime());

        TimePeriodUtils.throwNotSupportException(timePeriod);
    }

    /**
     * Resolves which tenant's rows may be read and adds that filter; it throws before any filter
     * when a non-Drarenor caller asks for another tenant.
     */
    private void attachTenantIdCondition(DWQueryInfo queryInfo, UsageDetailsQueryParams queryParams, StandardDetailsTableInfo tableInfo) throws Exception {
        //当前是ISV的租户ID
        String queryTenantId = queryParams.getTenantId();
        // With no tenant given, Drarenor users see all tenants and anyone else is limited to their
        // own tenant.
        if (queryTenantId == null) {
            // 如果是上帝视角，查询时就不需要带上租户ID
            // 如果是ISV视角，查询时若没有带租户ID, 默认查询当前租户的数据
            // 只有owner才能查询他人的
            if (!AuthorizationUtils.isDrarenorUser()) {
                // A caller who is not a Drarenor user and gives no tenant is limited to the
                // current tenant.
                queryTenantId = AuthorizationUtils.getCurrentTenantId();
            }
        } else if (!AuthorizationUtils.tenantIdEquals(queryTenantId) && !AuthorizationUtils.isDrarenorUser()) {
            // 如果调用方为上帝视角的调用, 或者是isv本身, 才允许查询isv本身的数据, 其他情况抛出异常
           throw new DWRuntimeException("You don't have the permission to access other tenant's data!");
        }

        // 上帝视角查询不需要带上租户ID
        if ( queryTenantId == null ) {
            // A null tenant here only remains for Drarenor users, meaning no tenant filter is
            // applied.
            return;
        }

        // A null queryInfo skips the filter without error.
        if (queryInfo != null) {
            // 如果明细表有ISV的租户ID，优先使用
            if (tableInfo.hasISVTenantIdColumn()) {
                // A direct equality match on the table's ISV tenant column is used when that
                // column exists.
                queryInfo.addEqualInfo(tableInfo.getISVTenantIdColumnName(), queryTenantId);
            } else {
                // 如果明细表没有ISV租户ID，就查这个租户下的所有APPID
                Set<String> appIdList = ISVInfoProvider.getInstance().getAppIdList(queryTenantId);
                // A tenant without apps gets a placeholder app id that matches no row, because an
                // empty IN list would be invalid SQL.
                if (appIdList.size() == 0) {
                    appIdList = Collections.singleton(String.format("%s_hasNoAnyAPP!", queryTenantId));
                }
                // Without an ISV tenant column, rows are limited to the tenant's app ids through
                // an IN condition on the app id column.
                queryInfo.addFieldInfo(tableInfo.getAppIdColumnName(), DWQueryValueOperator.In, appIdList.toArray());
            }
        }
    }
}
