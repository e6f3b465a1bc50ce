/*
 * Base for data targets: a subclass supplies init, preClean, writeProcess, afterWrite and a row
 * count. beforWrite fixes the opening order, and checkResource checks the target settings.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import org.springframework.util.Assert;

public abstract class Writer extends BaseSync  {

    protected abstract int getTotalCount();

    protected abstract void preClean(UsageDetailsSyncContext context) throws Exception;

    protected abstract void writeProcess(UsageDetailsSyncContext context , Object result) throws Exception;

    /**
     * Opens resources before cleaning, because preClean needs the connection that init creates. A
     * subclass that overrides this must call it first, as MysqlWrite does.
     */
    protected void beforWrite(UsageDetailsSyncContext context) throws Exception{
        init();
        preClean(context);
    }

    protected abstract void afterWrite() throws Exception;

    @Override
    protected void checkResource() {
        SyncDataInfo.Target target = syncDataInfo.getTarget();
        // 目标连接信息
        ConnectionInfo targetConnectionInfo = target.getConnectionInfo();
        // Spring's Assert.notNull throws IllegalArgumentException, so the first missing target
        // setting stops the check.
        Assert.notNull(targetConnectionInfo , "sync data target conection info can not be null");
        // 目标数据库类型
        String targetDbType = target.getDbType();
        Assert.notNull(targetDbType , "sync data target dbType can not be null");
        // 目标表
        String targetTableName = target.getTargetTableName();
        Assert.notNull(targetTableName , "sync data target tableName can not be null");
        // 目标字段
        String[] targetColumns = target.getColumns();
        Assert.notNull(targetColumns , "sync data target columns can not be null");
        // 删除sql
        String preSql = target.getPreSql();
        // preSql is required even when a run needs no delete, since a null value fails here; an
        // empty string passes.
        Assert.notNull(preSql , "sync data target before delete sql can not be null");
    }
}
