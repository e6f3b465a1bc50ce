/*
 * Keeps one account balance row per ISV, year and month in crusc_om_external_isv_account_balance,
 * and reports those rows against the quota totals in crusc_om_external_isv_quota. post checks
 * every row before writing. put and delete write straight through. getSummaryList groups quota by
 * ISV and hands each group to createAccountingBalanceSummaryInfo, which subtracts the ISV's cost
 * and usage totals from its quota. postAssignYearMonth gathers per-tenant usage fees from every
 * cloud: remote clouds go through crossCloudService, and the local cloud goes through
 * postAssignYearMonthInSelfCloud and updateUsageAmount. It then merges the results by tenant, pads
 * quota-only tenants with zero rows and attaches each tenant's cloud resource cost. Every DAO call
 * here turns the tenant filter off.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.DWPaginationQueryListMapResult;
import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.IndicatorCloudAreaInfo;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.pojo.ExternalISVAccountBalanceCrossCloudUpdateParams;
import com.drarenor.app.cloud.resources.service.pojo.ExternalISVAccountBalancePageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.ExceptionUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageUnitUtils;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("OMExternalISVAccountBalanceServiceImpl")
public class OMExternalISVAccountBalanceServiceImpl implements IOMExternalISVAccountBalanceService {

    /**
     * Shared static logger for every failure path in this service.
     */
    private static Log log = LogFactory.getLog(OMExternalISVAccountBalanceServiceImpl.class);

    @Autowired
    private DWDao dao;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private ISVInfoProvider isvInfoProvider;

    @Autowired
    private IOMISVCloudResourcesCostService cloudResourcesCostService;

    @Autowired
    private IOMExternalISVAccountBalanceCrossCloudService crossCloudService;

    @Autowired
    private UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent;

    @Autowired
    private UsageIndicatorManager indicatorManager;

    @Override
    public Object post(DWDataSet dataSet) throws Exception {
        boolean success = true;
        String message = "ok!";

        try {
            // The first failing row throws out of the loop, so its message is the only one
            // reported and the remaining rows are not checked.
            for (DWDataRow row : dataSet.getTables().getPrimaryTable().getRows()) {
                this.checkData(row);
            }
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("post failed!", e);
        }

        Object result = null;
        if (success) {
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            // Done only after validation succeeds, right before the write, on the same table that
            // checkData queries.
            DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_om_external_isv_account_balance");
            result = this.dao.execute(dataSet, option);
            return DWServiceResultBuilder.<Object>build(
                    success,
                    message,
                    result
            );
        }

        // Failure path: the message is the one caught above, and the data part is null.
        return DWServiceResultBuilder.<Object>build(
                false,
                message,
                null
        );
    }

    /**
     * Rejects a row whose isv, year or month is null, or whose key already exists in the table.
     * For example, a row missing both isv and month raises one exception that names both fields.
     */
    private void checkData(DWDataRow row) throws DWBusinessException {
        Object isv = row.get("isv");
        Object year = row.get("year");
        Object month = row.get("month");

        // 设置基础字段的空校验
        List<Object> nullFieldList = new ArrayList<>();
        if (isv == null)
            nullFieldList.add("isv");
        if (year == null)
            nullFieldList.add("year");
        if (month == null)
            nullFieldList.add("month");
        // Missing fields are collected first and reported together, before any database access, so
        // the key query never runs with null parameters.
        if (nullFieldList.size() > 0) {
            ExceptionUtils.throwCanNotBeNullOrEmptyEx(nullFieldList.toArray());
        }

        // 查询当前行键值是否已存在账户余额数据
        String sql = "SELECT 1 FROM crusc_om_external_isv_account_balance WHERE isv=? and year=? and month=? LIMIT 1";
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // LIMIT 1 caps the result at one row, so any non-empty result means the key is taken.
        List<Map<String, Object>> result = this.dao.select(option, sql, new Object[]{isv, year, month});
        if (result.size() > 0) {
            Map<String, Object> keyValueMap = new HashMap<String, Object>();
            keyValueMap.put("isv", isv);
            // A numeric year or month that arrives as a Double, such as 2024.0, is shown as 2024
            // in the duplicate-key message. Other types are passed through unchanged.
            keyValueMap.put("year", year instanceof Double ? ((Double) year).intValue() : year);
            keyValueMap.put("month", month instanceof Double ? ((Double) month).intValue() : month);
            ExceptionUtils.throwDuplicateKeyEx(keyValueMap);
        }
    }

    @Override
    public Object put(DWDataSet dataSet) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_om_external_isv_account_balance");
        return this.dao.execute(dataSet, option);
    }

    @Override
    public Object delete(Set<Long> oids) throws Exception {
        // Builds a dataset on the balance table that carries only the oids to delete, then
        // executes it with the tenant filter off.
        DWDataTableBuilder builder = new DWDataTableBuilder();
        DWDataSet dataSet = builder
                .setName("crusc_om_external_isv_account_balance")
                .setDeletedOids(new ArrayList<>(oids))
                .create()
                .getDataSet();

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        return this.dao.execute(dataSet, option);
    }

    @Override
    public Object getList(ExternalISVAccountBalancePageableQueryParams params) throws Exception {
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("crusc_om_external_isv_account_balance");
        queryInfo.setPageSize(params.getPageSize());
        queryInfo.setPageNumber(params.getPageNumber());
        queryInfo.addOrderBy("createTime", false);
        if (params.getIsv() != null && !params.getIsv().isEmpty()) {
            queryInfo.addFieldInfo("isv", DWQueryValueOperator.Equals, params.getIsv());
        }
        if (params.getYearMonthBegin() != null && !params.getYearMonthBegin().isEmpty()) {
            queryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.GreaterThanOrEqualTo, params.getYearMonthBegin());
        }
        if (params.getYearMonthEnd() != null && !params.getYearMonthEnd().isEmpty()) {
            queryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.LessThanOrEqualTo, params.getYearMonthEnd());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWPaginationQueryResult paginationQueryResult = this.dao.selectWithPage(queryInfo, option);
        DWDataTable primaryTable = paginationQueryResult.getDataSet().getTables().getPrimaryTable();
        // Each row on the page is enriched in place: the ISV display name comes from
        // ISVInfoProvider, and year and month become yearMonth, for example 2024 and 3 become
        // "2024-03".
        for (DWDataRow row : primaryTable.getRows()) {
            String isv = (String)row.get("isv");
            // The casts expect year and month to come back as Integer values from the DAO.
            Integer year = (Integer)row.get("year");
            Integer month = (Integer)row.get("month");
            row.set("isvName", this.isvInfoProvider.getTenantInfo(isv).getName());
            row.set("yearMonth", String.format("%04d-%02d", year, month));
        }

        return new DWPaginationListMapServiceResult(paginationQueryResult);
    }

    @Override
    public DWPaginationQueryListMapResult getSummaryList(ExternalISVAccountBalancePageableQueryParams params) throws Exception {
        String quotaTableName = "crusc_om_external_isv_quota";

        // Groups quota rows by isv: quota is summed, and the latest create and modify times are
        // kept. Paging therefore counts ISV groups, not quota rows.
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("crusc_om_external_isv_quota");
        queryInfo.addSelectField(
                "isv", "sum(quota) totalQuota", "max(createTime) maxCreateTime", "max(modifyTime) maxModifyTime"
        )
                .addGroupFields("isv");

        queryInfo.setPageSize(params.getPageSize());
        queryInfo.setPageNumber(params.getPageNumber());

        if (params.getIsv() != null && !params.getIsv().isEmpty()) {
            queryInfo.addFieldInfo("isv", DWQueryValueOperator.Equals, params.getIsv());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWPaginationQueryResult paginationQueryResult = this.dao.selectWithPage(queryInfo, option);

        List<Map<String, Object>> summaryList = new ArrayList<>();
        // Calendar.MONTH is zero-based, so 1 is added. For example, March reads as 2 and becomes
        // 3, matching the month column.
        Calendar nowCalendar = Calendar.getInstance();
        int currentYear = nowCalendar.get(Calendar.YEAR);
        int currentMonth = nowCalendar.get(Calendar.MONTH) + 1;
        // Builds one summary map per ISV group in page order.
        for (DWDataRow row : ((DWDataSet)paginationQueryResult.getData()).getTables().getPrimaryTable().getRows()) {
            Map<String, Object> summaryRow = new HashMap<>();
            summaryList.add(summaryRow);

            Date createTime = (Date)row.get("maxCreateTime");
            Date modifyTime = (Date)row.get("maxModifyTime");
            // Takes the later of the two times, or whichever one is non-null. If both are null,
            // lastModifyTime stays null.
            Date lastModifyTime = createTime;
            if (createTime != null && modifyTime != null) {
                lastModifyTime = modifyTime.after(createTime) ? modifyTime : createTime;
            } else {
                if (createTime == null)
                    lastModifyTime = modifyTime;
            }

            BigDecimal totalQuota = (BigDecimal)row.get("totalQuota");
            String isv = (String)row.get("isv");
            summaryRow.put("isv", isv);
            summaryRow.put("isvName", this.isvInfoProvider.getTenantInfo(isv).getName());
            summaryRow.put("totalQuota", totalQuota);
            // Adds the balance totals, remaining quota and lastUpdateTime computed against the
            // current month.
            summaryRow.putAll(createAccountingBalanceSummaryInfo(isv, currentYear, currentMonth, totalQuota, lastModifyTime));
        }

        // Page size, row count and current page are copied from the grouped query, so the totals
        // describe ISV groups.
        DWPaginationQueryListMapResult paginationQueryListMapResult = new DWPaginationQueryListMapResult(
                paginationQueryResult.getPageSize(), paginationQueryResult.getRowCount()
        );
        paginationQueryListMapResult.setCurrentPage(paginationQueryResult.getCurrentPage(), summaryList);

        return paginationQueryListMapResult;
    }

    /**
     * Runs one aggregate query over all of the ISV's balance months, plus a scalar subquery that
     * reads the usage for the given year and month. The scalar subquery needs at most one row per
     * isv, year and month, which checkData enforces on post.
     */
    private Map<String, Object> createAccountingBalanceSummaryInfo(String isv,
                                                                   int year,
                                                                   int month,
                                                                   BigDecimal totalQuota,
                                                                   Date lastModifyTime) {
        String sql = "SELECT isv, SUM(cost) totalCloudResourcesCost, SUM(usageAmount) totalUsageAmount,SUM(testAmount) totalTestAmount, SUM(otherAmount) totalOtherAmount, MAX(createTime) maxCreateTime, MAX(modifyTime) maxModifyTime" +
                ", (SELECT usageAmount FROM crusc_om_external_isv_account_balance WHERE isv=? AND year=? and month=?) currentMonthUsageAmount" +
                " FROM crusc_om_external_isv_account_balance WHERE isv=?";
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> result = this.dao.select(option, sql, new Object[]{isv, year, month, isv});

        boolean hasAccountBalance = true;
        // An aggregate with no GROUP BY returns one row even when nothing matches, with isv null.
        // That is why a null isv also means there are no balance rows.
        if (result.size() == 0) {
            // 无账户余额明细
            hasAccountBalance = false;
        }
        else if (result.get(0).get("isv") == null) {
            // 无账户余额明细
            hasAccountBalance = false;
        }

        Map<String, Object> accountingBalanceSummaryInfoRow = new HashMap<>();
        // Zero defaults are used when the ISV has no balance rows, so remainingQuota then equals
        // totalQuota.
        BigDecimal totalCloudResourcesCost = new BigDecimal(0).setScale(0);
        BigDecimal beforeCurrentMonthUsageAmount = new BigDecimal(0).setScale(0);
        BigDecimal currentMonthUsageAmount = new BigDecimal(0).setScale(0);
        BigDecimal totalTestAmount = new BigDecimal(0).setScale(0);
        BigDecimal totalOtherAmount = new BigDecimal(0).setScale(0);
        Date accountBalanceLastModifyTime = null;

        if (hasAccountBalance == true) {
            Map<String, Object> accountBalanceRow = (Map)result.get(0);
            BigDecimal totalUsageAmount = (BigDecimal)accountBalanceRow.get("totalUsageAmount");
            totalCloudResourcesCost = (BigDecimal)accountBalanceRow.get("totalCloudResourcesCost");
            currentMonthUsageAmount = (BigDecimal)accountBalanceRow.get("currentMonthUsageAmount");
            totalTestAmount = (BigDecimal)accountBalanceRow.get("totalTestAmount");
            totalOtherAmount = (BigDecimal)accountBalanceRow.get("totalOtherAmount");

            if (totalUsageAmount == null)
                totalUsageAmount = new BigDecimal(0).setScale(0);
            // If the given month has no row, all usage counts as earlier months. Otherwise earlier
            // usage is the total minus this month, for example 500 total and 120 this month give
            // 380 before.
            if (currentMonthUsageAmount == null) {
                currentMonthUsageAmount = new BigDecimal(0).setScale(0);
                beforeCurrentMonthUsageAmount = totalUsageAmount;
            }
            else {
                beforeCurrentMonthUsageAmount = totalUsageAmount.subtract(currentMonthUsageAmount);
            }

            Date createTime = (Date)accountBalanceRow.get("maxCreateTime");
            Date modifyTime = (Date)accountBalanceRow.get("maxModifyTime");
            // Same later-of-two rule as in getSummaryList, applied to the balance rows' create and
            // modify times.
            accountBalanceLastModifyTime = createTime;
            if (createTime != null && modifyTime != null) {
                accountBalanceLastModifyTime = modifyTime.after(createTime) ? modifyTime : createTime;
            } else {
                if (createTime == null)
                    accountBalanceLastModifyTime = modifyTime;
            }
        }

        // Because before and current usage add up to total usage, usage is subtracted exactly
        // once. For example, quota 1000, cost 200, before 380, current 120, test 50 and other 0
        // leave 250.
        BigDecimal remainingQuota = totalQuota.subtract(totalCloudResourcesCost).subtract(beforeCurrentMonthUsageAmount).subtract(currentMonthUsageAmount).subtract(totalTestAmount).subtract(totalOtherAmount);
        accountingBalanceSummaryInfoRow.put("remainingQuota", remainingQuota);
        accountingBalanceSummaryInfoRow.put("totalCloudResourcesCost", totalCloudResourcesCost);
        accountingBalanceSummaryInfoRow.put("beforeCurrentMonthUsageAmount", beforeCurrentMonthUsageAmount);
        accountingBalanceSummaryInfoRow.put("currentMonthUsageAmount", currentMonthUsageAmount);
        accountingBalanceSummaryInfoRow.put("totalTestAmount", totalTestAmount);
        accountingBalanceSummaryInfoRow.put("totalOtherAmount", totalOtherAmount);

        // lastUpdateTime is the later of the balance time and the quota time. When there is no
        // balance time, the quota time is used, even if it is null.
        if (accountBalanceLastModifyTime != null) {
            Date finalLastModifyTime = accountBalanceLastModifyTime;
            if (accountBalanceLastModifyTime != null && lastModifyTime != null) {
                finalLastModifyTime = accountBalanceLastModifyTime.after(lastModifyTime) ? accountBalanceLastModifyTime : lastModifyTime;
            } else {
                if (lastModifyTime == null)
                    finalLastModifyTime = accountBalanceLastModifyTime;
            }
            accountingBalanceSummaryInfoRow.put("lastUpdateTime", finalLastModifyTime);
        }
        else {
            accountingBalanceSummaryInfoRow.put("lastUpdateTime", lastModifyTime);
        }

        return accountingBalanceSummaryInfoRow;
    }

    /**
     * null becomes 0, and Long is converted exactly. Any other type goes through its string form,
     * so a Double 12.5 becomes 12.5 and an Integer 7 becomes 7.
     */
    private BigDecimal convertToBigDecimal(Object value) {
        if (value == null)
            return new BigDecimal(0);

        BigDecimal usageAmount;
        if (value instanceof BigDecimal) {
            usageAmount = (BigDecimal)value;
        } else if (value instanceof Long) {
            usageAmount = new BigDecimal((Long)value);
        } else {
            usageAmount = new BigDecimal(value.toString());
        }
        return usageAmount;
    }

    @Override
    public DWServiceResult postAssignYearMonth(int year, int month) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        boolean success = true;
        String message = null;

        List<String> cloudList = UsageCloud.getCloudList();
        List<Map<String, Object>> allAccountBalance = new ArrayList<>();
        // A failing cloud marks the whole result unsuccessful but does not stop the loop, so other
        // clouds still contribute. Only the last failure's message is kept, because message is
        // overwritten.
        for (String cloud : cloudList) {
            try {
                // convert returns params only for a cross-cloud cloud. A null result sends the
                // cloud to the local computation.
                ExternalISVAccountBalanceCrossCloudUpdateParams crossCloudParams = convert(cloud, year, month);
                DWBaseServiceResult<Boolean, List<Map<String, Object>>> cloudResult = null;
                if (crossCloudParams != null) {
                    cloudResult = crossCloudService.postAssignYearMonth(crossCloudParams);
                }
                else {
                    cloudResult = postAssignYearMonthInSelfCloud(year, month);
                }
                allAccountBalance.addAll(cloudResult.getData());
            } catch (Exception e) {
                success = false;
                message = String.format("cloud: %s postAssignYearMonth(year=%s, month=%s) failed(ex type=%s ex msg=%s)! ", cloud, year, month, e.getClass().getSimpleName(), e.getMessage());
                log.error(message, e);
            }
        }

        Map<String, Map<String, Object>> allTenantAccountBalance = new HashMap<>();
        // Merges rows by tenantId. The first row seen supplies the other fields, with year and
        // month forced to the arguments and usageAmount reset to 0. Every row, the first included,
        // is then added. For example, 10.00 from one cloud and 5.50 from another give 15.50.
        allAccountBalance.stream().forEach(row -> {
            Map<String, Object> tenantAccountBalance = allTenantAccountBalance.computeIfAbsent(
                    (String)row.get("tenantId"),
                    (key) -> {
                        HashMap<String, Object> initMap = new LinkedHashMap<>();
                        initMap.putAll(row);
                        initMap.put("year", year);
                        initMap.put("month", month);
                        initMap.put("usageAmount", new BigDecimal(0).setScale(0));
                        return initMap;
                    }
            );

            BigDecimal totalUsageAmount = (BigDecimal)tenantAccountBalance.get("usageAmount");
            BigDecimal currentRowUsageAmount = this.convertToBigDecimal(row.get("usageAmount"));
            tenantAccountBalance.put("usageAmount", totalUsageAmount.add(currentRowUsageAmount));
        });

        // Adds zero rows for quota tenants with no usage, and sets cost on every tenant, before
        // the values are returned.
        attachAllTenantCloudResourcesCost(allTenantAccountBalance, year, month);

        // Returns the merged values even when some clouds failed, so the data can be partial while
        // success is false.
        return DWServiceResultBuilder.build(
                success,
                message,
                allTenantAccountBalance.values()
        );
    }

    @Override
    public DWServiceResult postCurrentYearMonth() throws Exception {
        // Uses the default-time-zone calendar. Calendar.MONTH is zero-based, hence the +1.
        Calendar nowCalendar = Calendar.getInstance();
        int currentYear = nowCalendar.get(Calendar.YEAR);
        int currentMonth = nowCalendar.get(Calendar.MONTH) + 1;
        return this.postAssignYearMonth(currentYear, currentMonth);
    }

    private void attachAllTenantCloudResourcesCost(Map<String, Map<String, Object>> allTenantAccountBalance,
                                                         int year,
                                                         int month) throws Exception {
        // 获取各租户云资源成本费用
        this.fillNotExistTenantAccountBalance(allTenantAccountBalance, year, month);
        // The cost list for the month is fetched once and searched per tenant.
        List<Map<String, Object>> totalCloudResourcesCostResult = (List<Map<String, Object>>)this.cloudResourcesCostService.getYearMonthTotalList(year, month).getData();
        for (Map.Entry<String, Map<String, Object>> item : allTenantAccountBalance.entrySet()) {
            // Tenant id and isv are compared ignoring case. The first match wins, and a tenant
            // with no cost row gets cost 0.
            Map<String, Object> mappingCloudResourcesCosRow = totalCloudResourcesCostResult.stream().filter(cloudResourcesCostRow -> item.getKey().equalsIgnoreCase((String)cloudResourcesCostRow.get("isv"))).findFirst().orElse(null);
            Object totalCost = mappingCloudResourcesCosRow == null ? new BigDecimal(0) : mappingCloudResourcesCosRow.get("totalCost");
            item.getValue().put("cost", totalCost);
        }
    }

    /**
     * 填充配额中存在、但尚无账户余额数据的租户账户余额数据
     *
     * @param allTenantAccountBalance 即将存入数据库的租户账户余额数据
     * @param year 要计算的年
     * @param month 要计算的月
     * @return 新建的空映射
     */
    private Map<String, Map<String, Object>> fillNotExistTenantAccountBalance(Map<String, Map<String, Object>> allTenantAccountBalance,
                                                                             int year,
                                                                             int month) {
        // 拿配额中的所有租户id
        String sql = "select distinct isv from crusc_om_external_isv_quota";
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Runs with no parameters over the quota table, so every tenant that has quota is
        // considered, whatever the month.
        List<Map<String, Object>> allTenantIdList = this.dao.select(option, sql, new Object[]{});

        List<String> hasQuotaTenantIdList = allTenantIdList.stream().map(r -> (String)r.get("isv")).collect(Collectors.toList());

        // 未存在账户余额的指标配额租户
        Map<String, Map<String, Object>> fillMap = new HashMap<>();
        for (String hasQuotaTenantId : hasQuotaTenantIdList) {
            // Tenants already in the map keep their usage. Keys are matched exactly here, unlike
            // the case-insensitive cost lookup.
            if (!allTenantAccountBalance.containsKey(hasQuotaTenantId)) {
                Map<String, Object> emptyAccountBalance = new HashMap<>();

                emptyAccountBalance.put("tenantId", hasQuotaTenantId);
                emptyAccountBalance.put("year", year);
                emptyAccountBalance.put("month", month);
                emptyAccountBalance.put("usageAmount", new BigDecimal(0));

                fillMap.put(hasQuotaTenantId, emptyAccountBalance);
            }
        }

        // Mutates the caller's map in place, and this is the effect that
        // attachAllTenantCloudResourcesCost depends on.
        allTenantAccountBalance.putAll(fillMap);

        Map<String, Map<String, Object>> allTenantMap = new HashMap<>();
        return allTenantMap;
    }

    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignYearMonthInSelfCloud(int year, int month) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        UsageStatsPageableQueryParams params = new UsageStatsPageableQueryParams();
        YearMonthTimePeriod timePeriod = new YearMonthTimePeriod();
        timePeriod.setYear(year);
        timePeriod.setMonth(month);
        params.setTimePeriod(timePeriod);
        params.setPageNumber(1);
        // Page 1 with a page size of 99999 is meant to read each area's month in a single page.
        params.setPageSize(99999);

        String[] areaList = new String[] {"prod", "test"};
        List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
        // The same params object is reused for both areas, and only the area changes between
        // calls.
        for (String area : areaList) {
            params.setArea(area);
            params.addGroupField(StatsColumnType.TenantId);
            DWPaginationListMapServiceResult result = this.usageStatsAllIndicatorQueryComponent.get(params);
            resultList.addAll((List<Map<String, Object>>)result.getData());

            // Rewrites each row's usageAmount as a fee. An unconvertible unit throws here and
            // aborts the whole call.
            updateUsageAmount((List<Map<String, Object>>)result.getData());
        }

        Map<String, Map<String, Object>> allTenantAccountBalance = new HashMap<>();
        // 汇总租户金额
        for (Map<String, Object> row : resultList) {
            // Sums usage per tenant across both areas into a new map. The first row for a tenant
            // starts the sum at 0, and later rows add their amount.
            Map<String, Object> tenantAccountBalance = allTenantAccountBalance.computeIfAbsent(
                    (String)row.get("tenantId"),
                    (key) -> {
                        HashMap<String, Object> initMap = new LinkedHashMap<>();
                        initMap.put("tenantId", row.get("tenantId"));
                        initMap.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, new BigDecimal(0).setScale(0));
                        return initMap;
                    }
            );

            BigDecimal totalUsageAmount = (BigDecimal)tenantAccountBalance.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
            tenantAccountBalance.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, totalUsageAmount.add(((BigDecimal)row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT))));
        }

        DWBaseServiceResult<Boolean, List<Map<String, Object>>> result = new DWBaseServiceResult();
        result.setSuccess(true);
        // success is always true here, because any failure has already thrown.
        result.setData(new ArrayList<>(allTenantAccountBalance.values()));

        return result;
    }

    @Override
    public void resetAlarmFlag(String tenantId, int year, int month, String alarmFlag) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        String sql = "update crusc_om_external_isv_account_balance set alarmFlag = ? where isv = ? and year = ? and month = ?";
        this.dao.update(option, sql, new Object[] {alarmFlag, tenantId, year, month});
    }

    /**
     * Turns each row's usage into a fee in place. The source amount is oldUsageAmount when
     * present, else usageAmount. The fee is the amount converted into the charge unit, times the
     * selling price, rounded to two decimals.
     */
    private void updateUsageAmount(List<Map<String, Object>> dataList) throws Exception {
        if (dataList.size() <= 0)
            return;

        for (Map<String, Object> data : dataList) {
            IndicatorCloudAreaInfo cloudAreaInfo = null;
            String usageUnit = null;
            String chargeUnit = null;
            BigDecimal sellingPrice = null;
            // The indicator is looked up by the row's indicatorId. The charge unit comes from the
            // indicator's info for the row's cloud and area, and falls back to the usage unit when
            // there is no such info.
            UsageIndicator usageDataIndicator = indicatorManager.get((String)data.get("indicatorId"));
            if (usageDataIndicator != null) {
                // 获取用量单位及计费单位
                usageUnit = usageDataIndicator.getUsageUnit();

                String cloud = (String)data.get("cloud");
                String area = (String)data.get("area");
                cloudAreaInfo = usageDataIndicator.getSupportAreaInfo(cloud, area);
                chargeUnit = cloudAreaInfo != null ? cloudAreaInfo.getChargeUnit() : usageUnit;
            }

            // 获取当前行所在云端的售价
            if (cloudAreaInfo != null) {
                sellingPrice = cloudAreaInfo.getSellingPrice();
            }
            // A missing indicator, area info or price gives a price of 0, so that row's fee
            // becomes 0.00.
            if (sellingPrice == null) {
                sellingPrice = new BigDecimal(0).setScale(0);
            }

            // Units that cannot be converted stop processing of all remaining rows with an
            // exception.
            if (!UsageUnitUtils.canConvert(chargeUnit, usageUnit)) {
                throw new DWBusinessException(String.format("Can not convert unit between [%s] and [%s]!", chargeUnit, usageUnit));
            } else {
                Object oldUnitAmount = data.get("oldUsageAmount");
                Object value;
                if (oldUnitAmount == null) {
                    value = data.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
                } else {
                    value = oldUnitAmount;
                }

                // Same number conversion as convertToBigDecimal, except that a null value is not
                // mapped to zero here.
                BigDecimal amount;
                if (value instanceof BigDecimal) {
                    amount = (BigDecimal)value;
                } else if (value instanceof Long) {
                    amount = new BigDecimal((Long)value);
                } else {
                    amount = new BigDecimal(value.toString());
                }

                BigDecimal chargeAmount = UsageUnitUtils.convertAmount(usageUnit, amount, chargeUnit);
                // Rounds HALF_UP to two decimals. For example, a converted amount of 3 at a price
                // of 0.125 gives 0.375, which becomes 0.38.
                BigDecimal chargeFee = chargeAmount.multiply(sellingPrice).setScale(2, RoundingMode.HALF_UP);
                // Overwrites usageAmount, so after this call the field holds money, not usage.
                data.put("usageAmount", chargeFee);
            }
        }
    }

    private static ExternalISVAccountBalanceCrossCloudUpdateParams convert(String cloud,
                                                                           int year,
                                                                           int month) {
        // Only clouds that CrossCloudQueryUtils reports as cross-cloud get update params. The
        // returned null is the signal postAssignYearMonth uses to compute locally.
        if (CrossCloudQueryUtils.isCrossCloudQuery(cloud)) {
            ExternalISVAccountBalanceCrossCloudUpdateParams crossCloudUpdateParams = new ExternalISVAccountBalanceCrossCloudUpdateParams();
            crossCloudUpdateParams.setCloud(cloud);
            crossCloudUpdateParams.setYear(year);
            crossCloudUpdateParams.setMonth(month);
            return crossCloudUpdateParams;
        }

        return null;
    }
}
