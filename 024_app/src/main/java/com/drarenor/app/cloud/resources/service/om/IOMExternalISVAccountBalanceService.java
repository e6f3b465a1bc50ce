/*
 * Declares the external ISV account balance service. It provides create and update on
 * crusc_om_external_isv_account_balance through validated datasets, delete by id, and paged list
 * and summary queries. Monthly balance assignment comes in three forms: a given year and month for
 * tenants in the master-data cloud area, the current month, and the current environment only. A
 * separate method resets the alarm flag.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationQueryListMapResult;
import com.drarenor.app.cloud.resources.service.pojo.ExternalISVAccountBalancePageableQueryParams;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.validation.DWVDTable;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外部ISV账户余额
 */
public interface IOMExternalISVAccountBalanceService extends DWService {

    /**
     * 账户余额表
     */
    public static final String TABLE_EXTERNAL_ISV_ACCOUNT_BALANCE = "crusc_om_external_isv_account_balance";

    Object post(@DWVDTable(name = TABLE_EXTERNAL_ISV_ACCOUNT_BALANCE, operations = "C") DWDataSet data) throws Exception;

    Object put(@DWVDTable(name = TABLE_EXTERNAL_ISV_ACCOUNT_BALANCE, operations = "U") DWDataSet data) throws Exception;

    /**
     * Takes a set of ids, so a repeated id appears once.
     */
    Object delete(Set<Long> ids) throws Exception;

    Object getList(ExternalISVAccountBalancePageableQueryParams params) throws Exception;

    /**
     * Returns a paginated query result of maps, unlike getList, which returns an untyped Object.
     */
    DWPaginationQueryListMapResult getSummaryList(ExternalISVAccountBalancePageableQueryParams params) throws Exception;

    /**
     * 查询指定年、月当前主数据所在云区域的租户列表, 并为其分配当月新的账户余额
     *
     * @param year  年
     * @param month 月
     */
    DWServiceResult postAssignYearMonth(int year, int month) throws Exception;

    /**
     * 查询当前年、月当前主数据所在云区域的租户列表, 并为其分配当月新的账户余额
     */
    DWServiceResult postCurrentYearMonth() throws Exception;

    /**
     * 查询指定年、月当前环境的租户列表, 并为其分配当月新的账户余额
     *
     * @param year  年
     * @param month 月
     */
    DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignYearMonthInSelfCloud(int year, int month) throws Exception;

    /**
     * 重置余额预警标识为false并生产消息通知
     *
     * @param cloudArea
     * @param year
     * @param month
     * @param tenantSids
     */
    void resetAlarmFlag(String cloudArea, int year, int month, String tenantSids);
}
