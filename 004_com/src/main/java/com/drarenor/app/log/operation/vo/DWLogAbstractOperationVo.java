/*
 * Holds the state shared by every operation log value object: the main log id, the table its row
 * is written to, the logging properties and the per-call context, while subclasses build the row
 * itself in getData. The context must be set through setLogOperationContext before getData runs,
 * because the subclasses read it there.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;

import java.util.Map;

public abstract class DWLogAbstractOperationVo implements IDWLogOperationVo {

    private Object data;

    private String targetTableName;

    private DWLogOperationProperties operateLogProperties;

    private String opMainLogId;

    /**
     * Source of the client IP, URL, input, timing and service info that the subclasses read when
     * they build their entity.
     */
    private DWLogOperationContext logOperationContext;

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

    public DWLogOperationContext getLogOperationContext() {
        return logOperationContext;
    }

    public void setLogOperationContext(DWLogOperationContext logOperationContext) {
        this.logOperationContext = logOperationContext;
    }

    public DWLogOperationProperties getOperateLogProperties() {
        return operateLogProperties;
    }

    @Override
    public void setOperateLogProperties(DWLogOperationProperties operateLogProperties) {
        this.operateLogProperties = operateLogProperties;
    }
}
