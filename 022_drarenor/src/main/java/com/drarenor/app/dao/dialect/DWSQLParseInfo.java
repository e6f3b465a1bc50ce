/*
 * Counts inserts, updates and deletes and builds the SQL info for each row. Callers call
 * setInsert, setUpdate or setDelete before the matching create method, and a counter at 0 marks
 * the first row of its kind. In batch mode, the first row of each kind creates a
 * DWBatchDataRowSqlInfo that later rows of that kind are added to. Otherwise each row gets its own
 * DWDataRowSqlInfo.
 */
package com.drarenor.app.dao.dialect;

import com.drarenor.app.dao.DWBatchDataRowSqlInfo;
import com.drarenor.app.dao.DWDataRowSqlInfo;
import com.drarenor.app.data.DWDataOptimisticLockingInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.List;

/**
 * 批次处理SQL 语句解析讯息类
 */
public class DWSQLParseInfo {

    /**
     * Each counter starts at -1, so the first set call brings it to 0, which is what the isFirst
     * checks test. The counter keeps rising after that, so the check is true only after exactly
     * one call.
     */
    private int insertRowIndex = -1;
    private int updateRowIndex = -1;
    private int deleteRowIndex = -1;

    private DWBatchDataRowSqlInfo firstInsertRowInfo;
    private DWBatchDataRowSqlInfo firstUpdateRowInfo;
    private DWBatchDataRowSqlInfo firstDeleteRowInfo;

    private boolean batchMode = false;

    /**
     * Passed to each DWBatchDataRowSqlInfo constructor; the no-argument constructor sets it to 10.
     */
    private int rowCount = 0;

    public DWSQLParseInfo() {
        this(10);
    }

    public DWSQLParseInfo(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setInsert() {
        this.insertRowIndex++;
    }

    public void setUpdate() {
        this.updateRowIndex++;
    }

    public void setDelete() {
        this.deleteRowIndex++;
    }

    /**
     * In batch mode, calling createInsertSqlInfo before any setInsert leaves this index at -1,
     * which reaches addBatch on a firstInsertRowInfo that is still null. The set call must
     * therefore come first.
     */
    public boolean isFirstInsert() {
        return 0 == this.insertRowIndex;
    }

    public boolean isFirstUpdate() {
        return 0 == this.updateRowIndex;
    }

    public boolean isFirstDelete() {
        return 0 == this.deleteRowIndex;
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    public boolean isBatchMode() {
        return this.batchMode;
    }

    public DWDataRowSqlInfo createInsertSqlInfo(DWRdbmsMetadata metadata, DWDataRow dataRow, String sql, List<Object> args, List<String> columnsSortInfo) {
        DWDataRowSqlInfo sqlInfo = null;
        if (this.batchMode) {
            if (this.isFirstInsert()) {
                // Inserts carry no optimistic-locking info, so null is passed here and in the
                // non-batch path below.
                this.firstInsertRowInfo = new DWBatchDataRowSqlInfo(metadata, this.rowCount, dataRow, sql, args, columnsSortInfo, null);
                sqlInfo = this.firstInsertRowInfo;
            } else {
                // Later rows are added to the batch held from the first row, and null is returned.
                // Callers therefore get a non-null result only for the row that opened the batch.
                this.firstInsertRowInfo.addBatch(dataRow, args, columnsSortInfo);
            }
        } else {
            sqlInfo = this.createDefaultSqlInfo(metadata, dataRow, sql, args, null);
        }
        return sqlInfo;
    }

    public DWDataRowSqlInfo createUpdateSqlInfo(DWRdbmsMetadata metadata, DWDataRow dataRow, String sql, List<Object> args, List<String> columnsSortInfo, DWDataOptimisticLockingInfo lockingInfo) {
        DWDataRowSqlInfo sqlInfo = null;
        if (this.batchMode) {
            if (this.isFirstUpdate()) {
                this.firstUpdateRowInfo = new DWBatchDataRowSqlInfo(metadata, this.rowCount, dataRow, sql, args, columnsSortInfo, lockingInfo);
                // The locking info is passed to the constructor and also set again here; each
                // later row's own locking info goes to addBatch.
                this.firstUpdateRowInfo.setLockingInfo(lockingInfo);
                sqlInfo = this.firstUpdateRowInfo;
            } else {
                this.firstUpdateRowInfo.addBatch(dataRow, args, columnsSortInfo, lockingInfo);
            }
        } else {
            sqlInfo = this.createDefaultSqlInfo(metadata, dataRow, sql, args, lockingInfo);
        }
        return sqlInfo;
    }

    /**
     * Follows the same flow as createUpdateSqlInfo, but uses the delete counter and the delete
     * first-row holder.
     */
    public DWDataRowSqlInfo createDeleteSqlInfo(DWRdbmsMetadata metadata, DWDataRow dataRow, String sql, List<Object> args, List<String> columnsSortInfo, DWDataOptimisticLockingInfo lockingInfo) {
        DWDataRowSqlInfo sqlInfo = null;
        if (this.batchMode) {
            if (this.isFirstDelete()) {
                this.firstDeleteRowInfo = new DWBatchDataRowSqlInfo(metadata, this.rowCount, dataRow, sql, args, columnsSortInfo, lockingInfo);
                this.firstDeleteRowInfo.setLockingInfo(lockingInfo);
                sqlInfo = this.firstDeleteRowInfo;
            } else {
                this.firstDeleteRowInfo.addBatch(dataRow, args, columnsSortInfo, lockingInfo);
            }
        } else {
            sqlInfo = this.createDefaultSqlInfo(metadata, dataRow, sql, args, lockingInfo);
        }
        return sqlInfo;
    }

    /**
     * Non-batch path: builds a fresh DWDataRowSqlInfo for every row and ignores columnsSortInfo.
     * lockingInfo may be null, as it is for inserts.
     */
    private DWDataRowSqlInfo createDefaultSqlInfo(DWRdbmsMetadata metadata, DWDataRow dataRow, String sql, List<Object> args, DWDataOptimisticLockingInfo lockingInfo) {
        DWDataRowSqlInfo sqlInfo = new DWDataRowSqlInfo(metadata, dataRow, sql, args);
        sqlInfo.setLockingInfo(lockingInfo);
        return sqlInfo;
    }
}
