/*
 * Holds the fields every operation log record shares: the table the record goes to, its main log
 * id and the operation properties. getData from IDWLogOperationVo is left to subclasses, which set
 * the table name and log id in their constructors.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.config.DWLogOperationProperties;

import java.util.Map;

public abstract class DWLogAbstractOperationVo implements IDWLogOperationVo {

    private Object data;
    private String targetTableName;
    private DWLogOperationProperties operateLogProperties;
    /**
     * Holds the record's own generated id for service and error records, and the owning record's
     * id for SQL records.
     */
    private String opMainLogId;

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public String getTargetTableName() {
        return targetTableName;
    }

    @Override
    public String getOpMainLogId() {
        return opMainLogId;
    }

    public void setOpMainLogId(String opMainLogId) {
        this.opMainLogId = opMainLogId;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public DWLogOperationProperties getOperateLogProperties() {
        return operateLogProperties;
    }

    @Override
    public void setOperateLogProperties(DWLogOperationProperties operateLogProperties) {
        this.operateLogProperties = operateLogProperties;
    }

}
