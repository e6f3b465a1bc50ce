package com.drarenor.app.log.operation.dao;

import java.util.Map;

/**
 *
 * 操作日誌 - 儲存 Dao 介面
 *
 * @ClassName DWLogOperationDao
 *
 */
public interface DWLogOperationDao {

    /**
     * 儲存執行作業資訊
     * @param operateInfo
     */
    void saveOperateRecord(Map operateInfo);

    /**
     * 儲存執行作業Sql 資訊
     * @param operateSqlInfo
     */
    void saveOperateSqlRecord(Map operateSqlInfo);

    /**
     * 儲存錯誤執行作業資訊
     * @param errorInfo
     */
    void saveOperateErrorRecord(Map errorInfo);
}
