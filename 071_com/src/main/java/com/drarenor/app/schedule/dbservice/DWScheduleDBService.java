/*
 * Reads and changes rows of the dw_schedule table through the injected DWDao: deletes and
 * enable/disable updates by schedule ID, single-row and paged lookups, an existence check over a
 * list of IDs, and loads of hot, normal and deletable schedule rows. The deletes and status
 * updates turn off management fields, and the cross-tenant delete and the hot and normal loads
 * also turn off the DAO's tenant handling. Its tenant SQL fragments are read from static fields
 * when an instance is built, so the static setters must run first.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 預約任務的資料庫服務層
 */
public class DWScheduleDBService {
    /**
     * 取得該資料庫服務的名稱
     */
    public static final String BEAN_NAME = "DWScheduleDBService";
    @Autowired
    private DWDao dao;

    private static String tenantSqlTag;

    private static String tenantColumnName;

    //#region ==========SQL==========
    //根據條件取得預約任務列表
    @Deprecated
    private final String querySQL = "select * from " + "dw_schedule ";

    //修改預約任務
    @Deprecated
    private final String updateSQL = "update  " + "from dw_schedule ";

    //根據ID刪除特定指定Schedule
    private final String deleteSQL = "delete from " + "dw_schedule" +
            " where schedule_id = ? " + tenantSqlTag;

    //根據ID刪除特定指定Schedule(跨租户)
    private final String deleteCrossTenantSQL = "delete from " + "dw_schedule" +
            " where schedule_id = ? " + "and " + tenantColumnName + " = ? ";

    //啟用 | 停用預約任務
    private final String updateStatusSQL = "update dw_schedule " +
            "set enable_status = ? " +
            "where schedule_id = ? " + tenantSqlTag;

    /**
     * Shared by every query-info lookup here, and used to pick the result table out of each
     * returned DWDataSet.
     */
    private final String tableName = "dw_schedule";
    //#endregion


    /**
     * 修改預約任務
     *
     * @param dataSet 數據集
     * @return 更新結果
     * @throws Exception 異常
     */
    public Object updateScheduleByDataSet(DWDataSet dataSet) throws Exception {
        // Executes whatever changes the data set carries; no operation options are set here.
        return this.dao.execute(dataSet);
    }

    /**
     * 根據ID刪除特定任務
     *
     * @param scheduleId 指定預約ID
     * @return 更新筆數
     */
    public int deleteSchedule(String scheduleId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option, this.deleteSQL, new Object[]{scheduleId});
    }

    /**
     * 根據ID刪除特定任務(跨租户)
     *
     * @param scheduleId 指定預約ID
     * @return 更新筆數
     */
    public int deleteScheduleCrossTenant(String scheduleId, Object tenantid) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);
        return dao.update(option, this.deleteCrossTenantSQL,
                new Object[]{scheduleId, tenantid});
    }


    /**
     * 取得預約任務列表
     *
     * @param queryInfo 查詢資訊
     * @return 查詢結果
     * @throws Exception 異常
     */
    public Object getScheduleList(DWPagableQueryInfo queryInfo) throws Exception {
        // Overwrites the table name on the caller's query info, so any table it named is replaced
        // with dw_schedule.
        queryInfo.setTableName(tableName);
        return dao.select(queryInfo);
    }

    /**
     * 取得預約任務資訊
     *
     * @param scheduleId scheduleId
     * @return 查詢結果
     * @throws Exception 異常
     */
    public DWDataRow getScheduleInfo(String scheduleId) throws Exception {

        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("schedule_id", scheduleId);

        // Passes a fresh default option, so management-field and tenant handling stay at the DAO's
        // defaults.
        return dao.selectOne(queryInfo, new DWDataSetOperationOption());
    }


    /**
     * 啟用特定預約任務
     *
     * @param id 指定預約ID
     * @return 更新筆數
     * @throws Exception 異常
     */
    public int enableSchedule(String id) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Binds 'Y' into enable_status; disableSchedule uses the same statement with 'N'.
        return dao.update(option, this.updateStatusSQL, new Object[]{"Y", id});
    }

    /**
     * 停用特定預約任務
     *
     * @param id 指定預約ID
     * @return 更新筆數
     * @throws Exception 異常
     */
    public int disableSchedule(String id) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return dao.update(option, this.updateStatusSQL, new Object[]{"N", id});
    }

    /**
     * 根據id查询dw_schedule 并转换为DWScheduleQuartzInfo
     *
     * @param scheduleId 排程id
     * @return DWScheduleQuartzInfo
     */
    public DWScheduleQuartzInfo queryDWScheduleQuartzInfo(String scheduleId) throws Exception {
        // Stays null when getScheduleInfo finds no row, so an unknown ID yields null rather than
        // an exception.
        DWScheduleQuartzInfo quartzInfo = null;
        DWDataRow scheduleInfo = getScheduleInfo(scheduleId);
        if (null != scheduleInfo) {
            quartzInfo = DWScheduleCastUtils.convertDataRowToScheduleQuartzInfo(scheduleInfo);
        }
        return quartzInfo;
    }

    /**
     * 透過資料庫查詢檢查指定ID的排程是否存在。若存在則通過，不存在則拋出例外。
     *
     * @param scheduleIds 預約排程ID
     * @throws Exception 異常
     */
    public void assertExistedSchedule(List<String> scheduleIds) throws Exception {
        // Copied so that removing the found IDs does not change the caller's list.
        List<String> scheduleLst = new ArrayList<String>(scheduleIds);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);

        DWQueryInfo queryInfo = new DWQueryInfo(this.tableName);
        DWQueryCondition condition = new DWQueryCondition();
        condition.addFieldInfo("schedule_id",
                DWQueryValueOperator.In, scheduleLst.toArray());
        queryInfo.setCondition(condition);

        DWDataSet result = dao.select(queryInfo, option);
        DWDataRowCollection rows = result.getTable(this.tableName).getRows();

        for (DWDataRow row : rows) {
            // remove drops one occurrence per returned row, so an ID passed twice but stored once
            // stays in the list: ['a','a'] with one row 'a' leaves ['a'], which is then reported
            // as missing.
            scheduleLst.remove(row.get("schedule_id"));
        }

        // Whatever is left had no matching row; those IDs go to the exception provider under code
        // 15001.
        if (scheduleLst.size() > 0) {
            ScheduleThrowDWExceptionProvider throwDWExceptionProvider =
                    (ScheduleThrowDWExceptionProvider) SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");
            throwDWExceptionProvider.exec("15001", scheduleLst.toArray());
        }
    }


    /**
     * 查詢熱點排程定義資訊
     *
     * @return 熱點排程資料行
     */
    public DWDataRowCollection getHotScheduleInfos() {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.addEqualInfo("is_hot", true);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);

        ScheduleRequestContextProvider requestContextProvider =
                ((ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider"));
        // The request context profile is set to an empty map before this query; the normal and
        // delete loads do not do this.
        requestContextProvider.setProfile(new HashMap<>());

        DWDataSet result = select(queryInfo, option);
        return result.getTable(this.tableName).getRows();
    }

    /**
     * 查詢一般排程定義資訊
     *
     * @return 一般排程資料行
     */
    public DWDataRowCollection getNormalScheduleInfos() {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        // Filters by comparing is_hot with null through addEqualInfo, the counterpart of the hot
        // load's true.
        queryInfo.addEqualInfo("is_hot", null);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);

        DWDataSet result = select(queryInfo, option);
        return result.getTable(this.tableName).getRows();
    }

    /**
     * 查询需要删除的调度
     *
     * @param condition 查询条件
     * @return 需要删除的调度资料行
     */
    public DWDataRowCollection getDeleteScheduleInfos(DWQueryCondition condition) {

        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(tableName);
        queryInfo.setCondition(condition);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Only management fields are turned off here; tenant handling stays at its default, unlike
        // the hot and normal loads.
        option.setManagementFieldEnabled(false);

        DWDataSet result = select(queryInfo, option);
        return result.getTable(this.tableName).getRows();
    }

    /**
     * The DAO's select, its checked exception handed on unchecked.
     */
    private DWDataSet select(DWQueryInfo queryInfo, DWDataSetOperationOption option) {
        try {
            return dao.select(queryInfo, option);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DWDataException(e.getMessage(), e);
        }
    }

    /**
     * The Spring bean of this service; null while it is not defined.
     */
    public static DWScheduleDBService getInstance() {
        // Looked up in the Spring context on each call, without caching; the short-circuit keeps
        // containsBean from running while no context exists.
        return SpringContextUtils.getContext() != null && SpringContextUtils.containsBean(BEAN_NAME)
                ? (DWScheduleDBService) SpringContextUtils.getBean(BEAN_NAME) : null;
    }

    /**
     * Static, and read only when an instance is built, so it must be called before the bean is
     * created to affect that bean's SQL.
     */
    public static void setTenantColumnName(String tenantTagByColumnName) {
        DWScheduleDBService.tenantColumnName = tenantTagByColumnName;
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleDBService.tenantSqlTag = tenantSqlTag;
    }
}
