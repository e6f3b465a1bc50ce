/*
 * Contract for a log row source: properties go in, and the main log id, target table name and row
 * data come out.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.config.DWLogOperationProperties;

public interface IDWLogOperationVo {
    void setOperateLogProperties(DWLogOperationProperties operateLogProperties);

    String getOpMainLogId();

    String getTargetTableName();

    Object getData();
}
