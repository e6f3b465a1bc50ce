/*
 * Maintains daily range partitions on the per-area detail tables of a usage indicator, adding
 * partitions for upcoming days and dropping those past a retention window. For each area the
 * indicator supports on the current cloud, the detail table name comes from the indicator's data
 * source info, and information_schema is queried before any ALTER TABLE is issued. Per-table
 * failures are caught, so the other areas are still processed. The result's data collects
 * partition names and error lines, and its message collects exception messages.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.IPartitionService;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service("PartitionServiceImpl")
public class PartitionServiceImpl implements IPartitionService {

    @Autowired
    @Qualifier("dw-dao")
    private DWDao dao;

    @Autowired
    private UsageIndicatorManager indicatorManager;

    @Override
    public DWServiceResult addPatition(String indicatorId) {
        // Despite the name, this counts forward: five days starting today, so partitions are
        // requested for today and the next four days.
        final int BEFORE_DAYS = 5;
        return addPatitionNextDays(indicatorId, BEFORE_DAYS);
    }

    @Override
    public DWServiceResult addPatitionAssignDate(String indicatorId, Date date) {
        log.info("开始为 " + indicatorId + " 指标添加分区");

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        SimpleDateFormat patitionFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        UsageIndicator indicator = indicatorManager.get(indicatorId);

        // Each area maps to its own detail table, so one partition is added per supported area.
        Set<String> areaList = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());

        Calendar now = Calendar.getInstance();

        // A null date means the partition is built for today.
        if(date != null)
            now.setTime(date);

        String patitionName = "p" + patitionFormat.format(now.getTime());
        // the partition holds rows earlier than the following day
        now.add(Calendar.DATE, 1);
        String dateName = dateFormat.format(now.getTime());

        DWServiceResult result = new DWServiceResult();
        // The data text always starts with the partition name, even when every table succeeds.
        StringBuilder resultMsg = new StringBuilder(patitionName + "\r\n");
        StringBuilder errorDetails = new StringBuilder();

        for (String area : areaList) {

            String tableNanme = indicator.getDataSourceInfo().getDetailsTableInfo().getName(area);

            // A missing table is only logged and skipped; it does not mark the result as failed.
            if(notExistTable(tableNanme)) {
                log.warn("表「{}」不存在，跳过该区「{}」的表分区「{}」", tableNanme, area, patitionName);
                continue;
            }

            try {
                log.info(tableNanme + " " + "开始添加 " + patitionName + " 分区");
                List<String> exists = checkExistsPatition(tableNanme, patitionName, PatitionType.CURRENT);

                // CURRENT matches the exact name, so any row means this day is already
                // partitioned.
                if (exists != null && exists.size() > 0) {
                    log.info(tableNanme + " 表的 " + patitionName + "分区已存在,无需重复建立");
                    continue;
                }

                String sql = "ALTER TABLE " + tableNanme + " ADD PARTITION (PARTITION " + patitionName
                        + " VALUES LESS THAN ('" + dateName + "'));";
                dao.update(option, sql);
                log.info(tableNanme + " 添加分区结束：" + patitionName);

            } catch (Exception e) {
                String error = "error: " + tableNanme + "添加分区 " + patitionName + " 异常; ";
                log.error(error, e);
                // The failure is recorded, but the loop goes on to the remaining areas.
                result.setSuccess(false);
                resultMsg.append(error).append("\r\n");
                errorDetails.append(e.getMessage()).append("\r\n");
            }
        }

        result.setData(resultMsg.toString());
        result.setMessage(errorDetails.toString());

        log.info(indicatorId + " 指标添加分区结束");
        return result;
    }

    /**
     * Looks up the exact table name within one fixed schema in information_schema.tables and
     * returns true when no row comes back.
     */
    private boolean notExistTable(String tableNanme) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        String querySql = "SELECT * FROM information_schema.tables WHERE table_schema = 'crusc' AND table_name = '" + tableNanme + "'";
        List<Map<String, Object>> countResult = dao.select(option, querySql);
        return CollectionUtils.isEmpty(countResult);
    }

    @Override
    public DWServiceResult addPatitionNextDays(String indicatorId, int days) {
        final int BEFORE_DAYS = days;
        boolean success = true;
        DWServiceResult result = new DWServiceResult();
        StringBuilder resultMsg = new StringBuilder();
        StringBuilder errorDetails = new StringBuilder();
        Calendar calendar;
        for (int i = 0; i < BEFORE_DAYS; i++) {
            // A fresh Calendar on each pass keeps the offset relative to now instead of
            // accumulating across iterations.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, i);

            DWServiceResult datResult = addPatitionAssignDate(indicatorId, calendar.getTime());
            success = datResult.isSuccess();
            resultMsg.append(datResult.getData());
            errorDetails.append(datResult.getMessage());
            if(!success) {
                result.setSuccess(success);
                break;
            }

        }

        result.setData(resultMsg.toString());
        result.setMessage(errorDetails.toString());

        return result;
    }

    @Override
    public DWServiceResult deletePatition(String indicatorId) {
        return deletePreDays(indicatorId, null);
    }

    @Override
    public DWServiceResult deletePatitionAssignDate(String indicatorId, Date date) {
        return deletePatitionByType(indicatorId, date, PatitionType.CURRENT);
    }

    @Override
    public DWServiceResult deletePreDays(String indicatorId, Integer days) {

        UsageIndicator indicator = indicatorManager.get(indicatorId);

        Calendar now = Calendar.getInstance();

        int detailDataStorageDays;
        if (days == null)
            detailDataStorageDays = indicator.getDetailDataStorageDays();
        else
            detailDataStorageDays = days;

        now.add(Calendar.DATE, -detailDataStorageDays);

        return deletePatitionByType(indicatorId, now.getTime(), PatitionType.INTERVAL);
    }

    /**
     * Shared by both delete paths; the type decides whether only the date's own partition or every
     * partition up to it is selected. Unlike the add path, table existence is not checked first,
     * so a table with no matching partitions just logs that nothing was found.
     */
    private DWServiceResult deletePatitionByType(String indicatorId, Date date, PatitionType type) {
        log.info("开始删除 " + indicatorId + " 指标的分区");

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        UsageIndicator indicator = indicatorManager.get(indicatorId);

        Set<String> areaList = indicator.getSupportedArea(UsageDataUtils.getCurrentCloud());

        SimpleDateFormat patitionFormat = new SimpleDateFormat("yyyyMMdd");

        String patitionName = "p" + patitionFormat.format(date);

        DWServiceResult result = new DWServiceResult();
        StringBuilder resultMsg = new StringBuilder(patitionName + "\r\n");
        StringBuilder errorDetails = new StringBuilder();

        for (String area : areaList) {

            String tableNanme = indicator.getDataSourceInfo().getDetailsTableInfo().getName(area);

            try {
                log.info(tableNanme + " 开始删除 " + patitionName + " 分区的数据");
                List<String> exists = checkExistsPatition(tableNanme, patitionName, type);

                if (exists != null && exists.size() > 0) {
                    // All matched names go into one DROP PARTITION statement as a comma-separated
                    // list.
                    String dropNames = String.join(",", exists);
                    String delSql = "ALTER TABLE " + tableNanme + " DROP PARTITION " + dropNames;
                    dao.update(option, delSql);
                    log.info(tableNanme + " 删除分区结束：" + dropNames);

                } else {
                    log.info(tableNanme + " 没有找到需要删除的分区：" + patitionName);
                }

            } catch (Exception e) {
                String error = tableNanme + "删除分区 " + patitionName + " 异常; ";
                log.error(error, e);
                result.setSuccess(false);
                resultMsg.append(error).append("\r\n");
                errorDetails.append(e.getMessage()).append("\r\n");
            }
        }

        result.setData(resultMsg.toString());
        result.setMessage(errorDetails.toString());

        log.info(indicatorId + " 指标删除分区结束");
        return result;
    }

    /**
     * Returns the matching partition names for the table, or an empty list. INTERVAL compares
     * names as strings, which orders them by date because each name is 'p' plus a fixed-width
     * yyyyMMdd. It returns at most 10 names, so one call drops up to 10 old partitions per table.
     * CURRENT looks for the exact name and returns at most 1.
     */
    private List<String> checkExistsPatition(String TABLENAME, String PARTITION_NAME, PatitionType type) {

        String querySql;
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        if (PatitionType.INTERVAL == type) {
            querySql = "select PARTITION_NAME from INFORMATION_SCHEMA.PARTITIONS WHERE TABLE_NAME = '" + TABLENAME
                    + "' AND partition_name <= '" + PARTITION_NAME + "' limit 10";
        } else {
            querySql = "select PARTITION_NAME from INFORMATION_SCHEMA.PARTITIONS WHERE TABLE_NAME = '" + TABLENAME
                    + "' AND partition_name = '" + PARTITION_NAME + "' limit 1";
        }

        List<Map<String, Object>> countResult = dao.select(option, querySql);

        return countResult.stream().flatMap(m -> Stream.of((String) m.get("PARTITION_NAME"))).collect(Collectors.toList());
    }

    /**
     * CURRENT selects one exact partition name; INTERVAL selects names at or before the given one.
     */
    public enum PatitionType {
        CURRENT, INTERVAL
    }

}
