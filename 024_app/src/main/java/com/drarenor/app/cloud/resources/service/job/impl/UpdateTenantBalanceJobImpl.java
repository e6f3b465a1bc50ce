/*
 * Recomputes each ISV tenant's account balance and sends usage alarms, so that tenants nearing or
 * over their purchased quota are notified. executeJob picks the months to refresh and hands each
 * one to updateProcess. updateProcess fetches that month's per-tenant usage and passes it to
 * updateTenantBalance. For each tenant, getTenantTotalUsage upserts the monthly row and returns
 * all-month totals, and checkAlarm compares those totals with the summed quota. Tenants that cross
 * a level are collected into one map, which sendAlermMessage mails as a batch before calling
 * resetAlarmFlag for each tenant.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.component.DWAlarmNotifier;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.TenantInfo;
import com.drarenor.app.cloud.resources.service.job.IUpdateTenantBalanceJob;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceService;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateTenantBalanceJobImpl implements IUpdateTenantBalanceJob {

    private static Log log = LogFactory.getLog(UpdateTenantBalanceJobImpl.class);
    /**
     * 80%
     */
    private  final BigDecimal thresholdPercentage = new BigDecimal(80);

    /**
     * 100%
     */
    private  final  BigDecimal percentPercentage = new BigDecimal(100);

    /*
     *百分之百告警
     */
    public static final String ALARM_PERCENT = "percent";

    /*
     *百分之80 警报
     */
    public static final String ALARM_THRESHOLD = "threshold";

    @Autowired
    private IOMExternalISVAccountBalanceService externalISVAccountBalanceService;

    @Autowired
    private DWDao dao;

    @Autowired
    private DWAlarmNotifier alarmNotifier;

    @Autowired
    private IOMExternalISVAccountBalanceService iomExternalISVAccountBalanceService;

    @Override
    public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
        log.info("start UpdateTenantBalanceJob ...");
        DWJobResult result = new DWJobResult();

        try {
            Calendar ca = Calendar.getInstance();
            int year = ca.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so every month passed on is this value plus 1.
            int month = ca.get(Calendar.MONTH);

            // On the first of the month the previous month is settled first, so usage posted after
            // its last run is still counted; on the first of January, add(-1) moves to December of
            // the prior year (MONTH 11, passed as 12).
            if (this.isFirstDay()) {
                ca.add(Calendar.MONTH, -1); //得到前一个月
                int lastYear = ca.get(Calendar.YEAR);
                int lastMonth = ca.get(Calendar.MONTH);
                log.info(String.format("更新上个月【%s年%s月】租户余额", lastYear, lastMonth + 1));
                this.updateProcess(lastYear, lastMonth + 1);
            }

            log.info(String.format("更新本月【%s年%s月】租户余额", year, month + 1));
            this.updateProcess(year, month + 1);

            result.setExecuteStatus("completed");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.setExecuteStatus("error");
            result.setMessage(e.getMessage());
        }

        log.info("end UpdateTenantBalanceJob ...");
        return result;
    }

    private void updateProcess(int year, int month) throws Exception {

        // The returned data is read as a collection of maps carrying tenantId, year, month, cost
        // and usageAmount, which getTenantTotalUsage uses as query keys and stored values.
        DWServiceResult assignYearMonthResult = externalISVAccountBalanceService.postAssignYearMonth(year, month);

        // A failed call is only logged; processing still continues with whatever data the result
        // holds.
        if (!assignYearMonthResult.isSuccess()) {
            log.error(String.format("获取%s年%s月用量数据异常：%s", year, month, assignYearMonthResult.getMessage()));
        }

        Collection<Map<String, Object>> assignYearMonthResultMap = (Collection<Map<String, Object>>) assignYearMonthResult.getData();
        Map<String, Map<String, Object>> monthMap = this.updateTenantBalance(assignYearMonthResultMap);
        this.sendAlermMessage(monthMap);
    }

    /**
     * 判断是否第一天
     *
     * @return
     */
    private boolean isFirstDay() {
        // Calendar.DATE is the day of the month, counted from 1.
        int dayOfMonth = Calendar.getInstance().get(Calendar.DATE);
        return dayOfMonth == 1;
    }

    /**
     * Sends one notification covering every alerting tenant; a null or empty map sends nothing.
     */
    private void sendAlermMessage(Map<String, Map<String, Object>> alertMap) {
        if (alertMap != null && alertMap.size() > 0) {
            //发送告警邮件通知
            log.info("发送告警邮件");
            final boolean result = alarmNotifier.alarmToTenantAdministrator(alertMap);
            // Flags are written back only after a successful send, so a failed send leaves them
            // unchanged and the same alarm can be raised on a later run.
            if (result) {
                //重置标记字段
                alertMap.forEach(
                        (k, v) -> iomExternalISVAccountBalanceService.resetAlarmFlag(k, (Integer) v.get("year"), (Integer) v.get("month"), (String) v.get("alarmFlag"))
                );
            }else {
                log.error("发送【 ISV总额度使用通知 】邮件 失败！ ");
            }
        }else {
            log.info("无需发送告警邮件");
        }
    }

    /**
     * Returns tenantId mapped to that tenant's totals, alarm level and name, containing only
     * tenants whose alarm level changed on this run.
     */
    private Map<String, Map<String, Object>> updateTenantBalance(Collection<Map<String, Object>> tenantBalanceList) {
        log.info("更新 租户余额 信息");
        // The provider is fetched from the Spring context at call time rather than injected like
        // the other dependencies.
        ISVInfoProvider isvInfoProvider = SpringContextUtils.getContext().getBean(ISVInfoProvider.class);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        Map<String, Map<String, Object>> alermMap = new HashMap<>();
        // Quota is summed over all rows for each ISV; GROUP BY keeps keys unique, so
        // Collectors.toMap below does not hit a duplicate key.
        String totalQuotaSql = "select isv, sum(quota) as quota from crusc_om_external_isv_quota group by isv";
        List<Map<String, Object>> tenantQuotaList = dao.select(option, totalQuotaSql);
        Map<String, BigDecimal> tenantQuotaMap = tenantQuotaList.stream().collect(Collectors.toMap(m -> (String) m.get("isv"), m -> (BigDecimal) m.get("quota")));
        tenantBalanceList.forEach(item -> {
            String tenantId = (String) item.get("tenantId");

            // A tenant without any quota row is skipped before its balance row is written, so no
            // monthly row is created for it.
            if (!tenantQuotaMap.containsKey(tenantId)) {
                log.warn("该租户没有充值记录，不予记录明细数据，tenantId = " + tenantId);
                return;
            }

            // Writes this month's row and returns totals across all months, which are what
            // checkAlarm weighs against the total quota.
            Map<String, Object> tenantBalanceMap = this.getTenantTotalUsage(item);

            String alarmFlag = this.checkAlarm(tenantQuotaMap.get(tenantId), tenantBalanceMap);

            if (alarmFlag != null) {

                tenantBalanceMap.put("alarmFlag", alarmFlag);
                TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(tenantId);

                // tenantName is added only for alerting tenants, for use by the notifier.
                tenantBalanceMap.put("tenantName", tenantInfo.getName());
                alermMap.put(tenantId, tenantBalanceMap);
            }
        });

        return alermMap;
    }

    /**
     * 判断告警级别
     *
     * @param total
     * @param tenantBalanceMap
     * @return
     */
    private String checkAlarm(BigDecimal total, Map<String, Object> tenantBalanceMap) {
        // Adds all four cost columns, divides by the quota with 3 decimals rounded down, then
        // scales by 100; for example 850 used of 1000 gives 0.850 and then 85.000, which is at or
        // above 80.
        BigDecimal usagePercentage = ((BigDecimal) tenantBalanceMap.get("usageAmount"))
                .add((BigDecimal) tenantBalanceMap.get("cost"))
                .add((BigDecimal) tenantBalanceMap.get("testAmount"))
                .add((BigDecimal) tenantBalanceMap.get("otherAmount"))
                .divide(total, 3, RoundingMode.DOWN)
                .multiply(new BigDecimal(100));

        boolean thresholdFlag = usagePercentage.compareTo(this.thresholdPercentage) >= 0;
        boolean percentFlag = usagePercentage.compareTo(this.percentPercentage) >= 0;
        String alarmFlag = (String) tenantBalanceMap.get("alarmFlag");

        // Percent is checked first, so a tenant already flagged at threshold can still escalate to
        // percent, while one already flagged percent gets no further alarm.
        if (percentFlag && !ALARM_PERCENT.equalsIgnoreCase(alarmFlag)) {
            tenantBalanceMap.put("percentage", usagePercentage + "%");
            return ALARM_PERCENT;
        }

        // The threshold alarm fires only when no flag is stored yet, so it is sent at most once
        // per flag reset.
        if (thresholdFlag && StringUtils.isEmpty(alarmFlag)) {
            tenantBalanceMap.put("percentage", usagePercentage + "%");
            return ALARM_THRESHOLD;
        }

        return null;
    }

    /**
     * 某租户余额
     *
     * @return
     */
    @SneakyThrows
    private Map<String, Object> getTenantTotalUsage(Map<String, Object> params) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWQueryInfo queryInfo = new DWQueryInfo("crusc_om_external_isv_account_balance");
        queryInfo.addEqualInfo("isv", params.get("tenantId"));
        queryInfo.addEqualInfo("year", params.get("year"));
        queryInfo.addEqualInfo("month", params.get("month"));
        DWDataRow dataRow = dao.selectOne(queryInfo, option);

        Map<String, Object> tenantUsageMap = null;
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();

        // Runs from the scheduler normally have no user in the profile, so fixed scheduler values
        // are recorded as creator or modifier.
        String userId = profile.get("userId") == null ? "schedule" : (String) profile.get("userId");
        String userName = profile.get("userName") == null ? "系统排程" : (String) profile.get("userName");

        if (dataRow == null) {
            log.info("新增余额，tenantId=" + params.get("tenantId"));

            // The insertion order of this LinkedHashMap must match the column order of insertSql,
            // because values() is passed as the positional parameters.
            tenantUsageMap = new LinkedHashMap<>();
            tenantUsageMap.put("isv", params.get("tenantId"));
            tenantUsageMap.put("year", params.get("year"));
            tenantUsageMap.put("month", params.get("month"));
            tenantUsageMap.put("cost", params.get("cost"));
            tenantUsageMap.put("usageAmount", params.get("usageAmount"));
            tenantUsageMap.put("createUser", userId);
            tenantUsageMap.put("createUserName", userName);
            tenantUsageMap.put("createTime", new Date());

            String insertSql = "insert into crusc_om_external_isv_account_balance (isv,year,month,cost,usageAmount,createUser,createUserName,createTime) values (?,?,?,?,?,?,?,?)";
            dao.update(option, insertSql, tenantUsageMap.values().toArray());
        } else {
            log.info("修改余额，tenantId=" + params.get("tenantId"));
            // The existing row supplies year, month and the stored alarmFlag that are returned
            // below; a newly inserted map has no alarmFlag, so it reads as null.
            tenantUsageMap = dataRow.getData();
            String updateSql = "update crusc_om_external_isv_account_balance set cost = ? , usageAmount = ? , modifyUser = ? , modifyUserName = ? , modifyTime = ? where isv = ? and  year = ? and  month = ?";
            dao.update(option, updateSql,
                    params.get("cost"),
                    params.get("usageAmount"),
                    userId,
                    userName,
                    new Date(),
                    params.get("tenantId"),
                    params.get("year"),
                    params.get("month")
            );
        }

        // There is no year or month filter, so the sums cover every month recorded for this ISV.
        String totalSql = "SELECT isv, SUM(cost) as cost,SUM(usageAmount) as usageAmount,SUM(testAmount) as testAmount, SUM(otherAmount) as otherAmount  " +
                "FROM crusc_om_external_isv_account_balance WHERE isv = ? GROUP BY isv ";
        List<Map<String, Object>> resultMapList = dao.select(option, totalSql, params.get("tenantId"));
        // The row just written guarantees at least one group for this ISV.
        Map<String, Object> TenantTotalUsageMap = resultMapList.get(0);
        TenantTotalUsageMap.put("year",tenantUsageMap.get("year"));
        TenantTotalUsageMap.put("month",tenantUsageMap.get("month"));
        TenantTotalUsageMap.put("alarmFlag", tenantUsageMap.get("alarmFlag"));
        return TenantTotalUsageMap;
    }

}
