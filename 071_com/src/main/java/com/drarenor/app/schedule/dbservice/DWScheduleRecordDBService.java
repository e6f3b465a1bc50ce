package com.drarenor.app.schedule.dbservice;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 排程執行記錄數據庫服務層訪問資料表
 */
public class DWScheduleRecordDBService {

    /**
     * 取得該數據庫服務的名稱。
     */
    public static final String BEAN_NAME = "DWScheduleRecordDBService";
    @Autowired
    private DWDao dao;

    /**
     * Captured into the SQL strings below at construction, so it must be set before this service
     * is instantiated.
     */
    private static String tenantSqlTag;

    //#region ==========SQL==========
    //根據條件取得執行紀錄
    private final String querySQL = "select * from " + "dw_schedule_record";

    //預約執行記錄狀態變更
    private final String updateStatusSQL = "update " + "dw_schedule_record " +
            "set execute_state = ? " +
            "where execute_id = ? " + tenantSqlTag;

    //預約執行記錄狀態和結束時間變更
    private final String updateTimeSQL = "update " + "dw_schedule_record " +
            "set end_time = ? " +
            ",execute_state = ? " +
            " where execute_id = ? " + tenantSqlTag;

    //刪除特定執行紀錄
    private final String deleteSQL = "delete from " + "dw_schedule_record" +
            " where execute_id = ? " + tenantSqlTag;
    //#endregion

    /**
     * 修改執行紀錄
     *
     * @param dataSet 數據集
     * @return 更新結果
     * @throws Exception
     */
    public Object updateByDataSet(DWDataSet dataSet) throws Exception {

        return this.dao.execute(dataSet);
    }

    /**
     * 依據條件取得執行紀錄
     *
     * @param queryInfo 查詢資訊
     * @return 查詢結果
     * @throws Exception
     */
    public Object getResultList(DWPagableQueryInfo queryInfo) throws Exception {

        // The same SQL and call as getResult. Filtering and paging come entirely from queryInfo.
        return this.dao.selectWithPage(queryInfo, this.querySQL);
    }

    /**
     * 依據條件取得執行紀錄
     *
     * @param queryInfo 查詢資訊
     * @return 查詢結果
     * @throws Exception
     */
    public Object getResult(DWPagableQueryInfo queryInfo) throws Exception {

        return this.dao.selectWithPage(queryInfo, this.querySQL);
    }

    /**
     * 預約執行記錄狀態變更
     *
     * @param id     指定預約ID
     * @param status 變更狀態
     * @return 更新筆數
     * @throws Exception
     */
    public int updateStatus(String id, String status) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Parameter order matches updateStatusSQL: status first, then execute_id.
        return this.dao.update(option, this.updateStatusSQL, new Object[]{status, id});
    }

    /**
     * 預約執行記錄狀態和結束時間變更
     *
     * @param id     指定預約ID
     * @param status 變更狀態
     * @param time   結束時間
     * @return 更新筆數
     * @throws Exception
     */
    public int updateStatusAndEndTime(String id, String status, Object time) throws Exception {
        // Parameter order must match updateTimeSQL: end_time, then execute_state, then execute_id.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return this.dao.update(option, this.updateTimeSQL, new Object[]{time, status, id});
    }

    /**
     * 刪除特定執行紀錄
     *
     * @param id 指定預約ID
     * @return 更新筆數
     * @throws Exception
     */
    public int delete(String id) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return this.dao.update(option, this.deleteSQL, new Object[]{id});
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleRecordDBService.tenantSqlTag = tenantSqlTag;
    }
}
