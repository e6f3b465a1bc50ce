/*
 * Copies rows into a MySQL table through one batched, prepared INSERT on a single connection with
 * auto-commit off. The steps run in order: init opens the connection, preClean runs the configured
 * pre-delete SQL, beforeInsert builds the statement, writeProcess runs once per source row, and
 * afterWrite flushes the batch and commits. destory closes the statement and the connection.
 * Because auto-commit is off, the pre-delete and all inserts become visible together at commit.
 * Source columns are bound to target columns by position, so both arrays must list matching fields
 * in the same order.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;

public class MysqlWrite extends Writer {

    private Log log = LogFactory.getLog(MysqlWrite.class);

    /**
     * Counts the rows added to the batch so far, and decides when a batch is flushed.
     */
    private Integer totalCount = 0;

    private Connection connection;

    /**
     * Created by beforeInsert, so writeProcess and flushPs need beforWrite to have run first.
     */
    private PreparedStatement ps;

    @Override
    protected int getTotalCount() {
        return totalCount;
    }

    @Override
    public void preClean(UsageDetailsSyncContext context) throws Exception {
        try{
            try (Statement stmt = connection.createStatement()) {
                long startTime = System.currentTimeMillis();
                // The target preSql with its placeholders replaced by replaceSql, using the
                // inherited placeholder map. The text is stored on the context before it runs, so
                // the report can show it even if execution fails.
                String sql = replaceSql(syncDataInfo.getTarget().getPreSql(), super.getPlaceholderMap());
                context.setPreDeleteSql(sql);
                log.info(String.format(" -- > sync data mysql wtite before delete sql:%s ", sql));
                // Runs inside the open transaction, so the deleted rows are only gone for good
                // once commit runs.
                int count = stmt.executeUpdate(sql);
                long endTime = System.currentTimeMillis();
                log.info(String.format(" -- > sync data mysql wtite before clean data finished! delete count=%s, time(ms)=%s", count, ( endTime - startTime )));
            }
        }catch (Exception e){
            log.error("sync data mysql write preClean error" , e);
            throw e;
        }
    }

    @Override
    public void writeProcess(UsageDetailsSyncContext context, Object result) throws Exception {
        try{
            List<String> columns = Arrays.asList(syncDataInfo.getSource().getColumns());
            // Position of appId among the target columns, or -1 when it is absent. It is compared
            // below against the source column index, which works only because columns are paired
            // by position.
            int appIdIndex = Arrays.asList(syncDataInfo.getTarget().getColumns()).indexOf("appId");
            if(result instanceof ResultSet){
                ResultSet rs = (ResultSet) result;
                for(int col=0;col<columns.size();col++){
                    String colName = columns.get(col);
                    // Each JDBC row is read by source column label and bound to parameter col+1,
                    // because JDBC parameters start at 1.
                    Object colValue = rs.getObject(colName);
                    ps.setObject(col+1,colValue);
                }
            }else if(result instanceof Document){
                Document bson = (Document)result;
                for(int col=0;col<columns.size();col++){
                    String colName = columns.get(col);
                    Object colValue = getValue(colName , bson);
                    // Only the Document path turns a missing appId into an empty string; a null
                    // from a ResultSet is bound as SQL NULL.
                    if(appIdIndex == col && colValue == null) colValue = "";
                    ps.setObject(col+1,colValue);
                }
            }else {
                throw new RuntimeException("sync data writeProcess result error");
            }
            ps.addBatch();
            totalCount ++ ;
            // Flushes every pageSize rows. With 500, the batch runs after rows 500 and 1000, and
            // the rest waits for afterWrite. A page size of zero makes the modulo throw
            // ArithmeticException, which the catch below handles.
            if((totalCount % context.getPageSize()) == 0){
                flushPs();
            }
        }catch(Exception e){
            log.error("sync data writeProcess error");
            // On any failure the statement and connection are closed before the exception is
            // rethrown, so no commit follows for this writer.
            destory();
            throw e;
        }
    }

    /**
     * Resolves a dotted key by splitting it at the last dot. For "usage.appId" it reads the
     * Document under "usage" and then "appId" from that Document. If the value under the prefix is
     * not a Document, the cast throws ClassCastException.
     */
    private Object getValue(String key , Document bson){
        if(bson == null) return null;
        int index = key.lastIndexOf(".");
        if(index != -1){
            String subKey = key.substring(0 , index);
            // A missing intermediate document passes null into the recursive call, which then
            // yields null so the column is written as NULL.
            return getValue(key.substring(index + 1) , (Document)bson.get(subKey));
        }else{
            return bson.get(key);
        }
    }

    @Override
    protected void beforWrite(UsageDetailsSyncContext context) throws Exception {
        super.beforWrite(context);
        // Builds the INSERT after init has opened the connection that prepareStatement needs.
        beforeInsert(context);
    }

    public void flushPs() throws Exception {
        try{
            ps.executeBatch();
            // Empties the batch so rows already executed are not sent again on the next flush.
            ps.clearBatch();
        }catch(Exception e){
            log.error("sync data mysql write flushPs error");
            throw e;
        }
    }

    protected void beforeInsert(UsageDetailsSyncContext context) throws Exception{
        // With target table t and columns [a, b], the two loops produce "insert into t (a,b)VALUES
        // (?,?)", with one placeholder per target column.
        StringBuilder insertSql = new StringBuilder("insert into "+syncDataInfo.getTarget().getTargetTableName()+" (");
        for(int col=0;col<syncDataInfo.getTarget().getColumns().length;col++){
            if(col != syncDataInfo.getTarget().getColumns().length - 1) insertSql.append(syncDataInfo.getTarget().getColumns()[col]).append(",");
            else insertSql.append(syncDataInfo.getTarget().getColumns()[col]).append(")");
        }
        insertSql.append("VALUES (");
        for(int col=0;col<syncDataInfo.getTarget().getColumns().length;col++){
            if(col != syncDataInfo.getTarget().getColumns().length - 1) insertSql.append("?").append(",");
            else insertSql.append("?").append(")");
        }
        context.setWriteSql(insertSql.toString());
        log.info(String.format(" -- > sync data mysql insert sql:%s" , insertSql.toString()));
        this.ps = connection.prepareStatement(insertSql.toString());
    }

    @Override
    protected void afterWrite() throws Exception {
        // Sends the rows left over from the last partial page before committing.
        flushPs();
        commit();
    }

    protected void commit() throws Exception {
        if(this.connection != null){
            this.connection.commit();
            log.info(" -- > sync data write data commited! ");
        }else {
            // Without a connection nothing is committed and no exception is thrown.
            log.error("sync data mysql commit 无法获取链接");
        }
    }

    @Override
    void init() throws Exception {
        try{
            log.info("sync data init mysql writer start");
            super.checkResource();
            ConnectionInfo connectionInfo = syncDataInfo.getTarget().getConnectionInfo();
            // An existing connection is kept and only logged, so a second call to init reuses it.
            if(this.connection == null){
                this.connection = JDBCUtils.getConnection(SyncFactory.RwType.WRITE , connectionInfo.getUrl() ,connectionInfo.getUserName() , connectionInfo.getPassword());
            }else {
                log.error("connection is not null!");
            }
            // With auto-commit off, preClean and every insert wait for the single commit in
            // afterWrite.
            this.connection.setAutoCommit(false);
            log.info("sync data init mysql writer end");
        }catch(Exception e){
            log.error("sync data init mysql write error" , e);
            throw e;
        }
    }

    @Override
    void destory() throws Exception {
        log.info("sync data mysql writer destory start");
        // Each close has its own try, so a failure closing the statement still lets the connection
        // close. Errors are logged rather than rethrown, and the fields keep their closed objects.
        try {
            if (this.ps != null) {
                this.ps.close();
                log.info(" -- > sync data write PreparedStatement closed! ");
            }
        }catch(Exception e){
            log.error("sync data mysql writer destory PreparedStatement error!" , e);
        }
        try {
            if (this.connection != null) {
                this.connection.close();
                log.info(" -- > sync data write connection closed! ");
            }
        }catch(Exception e){
            log.error("sync data mysql writer destory Connection error!" , e);
        }
        log.info("sync data mysql writer destory end");
    }
}
