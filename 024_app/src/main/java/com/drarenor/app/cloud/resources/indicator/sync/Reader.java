/*
 * Base for data sources: a subclass supplies readProcess, while checkResource checks that the
 * source settings are present before use.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import org.springframework.util.Assert;

public abstract class Reader extends BaseSync {

    /**
     * Implemented per source type; each call gets the shared context together with the writer.
     */
    protected abstract void readProcess(UsageDetailsSyncContext context , Writer writer) throws Exception;

    @Override
    protected void checkResource() {
        SyncDataInfo.Source source = syncDataInfo.getSource();
        // 数据来源连接信息
        ConnectionInfo sourceConnectionInfo = source.getConnectionInfo();
        // Spring's Assert.notNull throws IllegalArgumentException with the given message, so the
        // first missing source setting ends the check. Empty strings and empty arrays pass.
        Assert.notNull(sourceConnectionInfo , "sync data source conection info can not be null");
        // 数据来源历史数据字段数组
        String[] columns = source.getColumns();
        Assert.notNull(columns , "sync data source columns can not be null");
        // 数据来源db类型
        String dbType = source.getDbType();
        Assert.notNull(dbType , "sync data source dbType can not be null");
        // 数据来源表名
        String sourceTableName = source.getSourceTableName();
        Assert.notNull(sourceTableName , "sync data source tableName can not be null");
        // 查询语句
        String query = source.getQuery();
        Assert.notNull(query , "sync data source query can not be null");
    }
}
