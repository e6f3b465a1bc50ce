/*
 * Saves the global transactions still open at shutdown to the dw_seata_notice table and reports
 * their xids to a remote monitor, then replays unreported rows on the next start. destroy
 * snapshots DWSeataGlobalTransactionHolder, inserts the rows, posts the xids and marks the rows as
 * notified, in that order. afterPropertiesSet starts a background thread that deletes this app's
 * notified rows, loads its unnotified ones, and retries the post plus the status update a bounded
 * number of times. All SQL is scoped by appId, and each JDBC helper gets and closes its own
 * connection from the data source.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.sql.transaction.seata.plugins.DWSeataPluginConstants;
import com.drarenor.app.sql.transaction.seata.plugins.DWSeataPluginException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.isNull;

/**
 * @Description: notice seata monitor
 */
public class DWSeataNoticeHandler implements InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataNoticeHandler.class);

    /**
     * Each SQL helper gets a fresh connection from here, and the dw_seata_notice table must be
     * reachable through it.
     */
    private DataSource basicDataSource;

    private CloseableHttpClient httpClient;

    /**
     * The endpoint path, which starts with a slash, is appended directly, so a base ending in a
     * slash gives a double slash.
     */
    private String seataMonitorUrl;

    /**
     * Written into every inserted row, used to filter every query, update and delete, and sent in
     * the notice body, which keeps this app's rows apart in a shared table.
     */
    private String appId;

    public DWSeataNoticeHandler(CloseableHttpClient httpClient, DataSource dataSource, String seataMonitorUrl, String appId) {
        this.appId = appId;
        this.httpClient = httpClient;
        this.basicDataSource = dataSource;
        this.seataMonitorUrl = seataMonitorUrl;
    }

    /**
     * Rows are written before the remote call. If the post throws, destroy ends there with the
     * rows still unmarked, and the startup pass can pick them up if their stored status equals
     * NOTICE_STATUS_NO.
     */
    public void destroy() throws Exception {
        // clean up
        LOGGER.info("[Destroy] destroy seata notice handler beginning.");
        // A snapshot copy, so transactions bound or unbound meanwhile do not change the list being
        // saved.
        List<GlobalTransactionEntity> globalTransactionList = DWSeataGlobalTransactionHolder.getInstance().getAll();
        // With nothing open, the table and the monitor are left alone and only the HTTP client is
        // closed.
        if (!CollectionUtils.isEmpty(globalTransactionList)) {
            // step 1: insert global transactions into db
            this.batchInsert(globalTransactionList);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[Destroy] step 1: batch save global transactions");
            }
            // The same xid list feeds both the post and the status update, so both act on exactly
            // the same transactions.
            List<String> xidList = globalTransactionList.stream().map(GlobalTransactionEntity::getXid).toList();
            // step 2: notify seata monitor
            this.notifySeataMonitor(xidList);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[Destroy] step 2: notify seata monitor");
            }
            // step 3: update notice status
            this.batchUpdate(xidList, DWSeataPluginConstants.NOTICE_STATUS_YES);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[Destroy] step 3: batch update global transactions status");
            }
        }
        // Closed last because notifySeataMonitor above still uses it.
        if (!isNull(httpClient)) {
            httpClient.close();
        }
        LOGGER.info("[Destroy] destroy seata notice handler finished.");
    }

    /**
     * Returns at once, and the replay runs on a separate thread, so initialization does not wait
     * on the database or the monitor.
     */
    public void afterPropertiesSet() throws Exception {
        new Thread(() -> {
            LOGGER.info("[Initializing] notify seata notice beginning.");
            // A failed cleanup is only logged, and the replay of unnotified rows still runs.
            try {
                // step 0: delete the data that has been notified
                this.batchDelete();
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[Initializing] step 0: remove expiration global transactions");
                }
            } catch (Exception e) {
                LOGGER.error("Clean up the data that has been notified error:", e);
            }
            // step 1: get all global transactions that have not been notified
            List<GlobalTransactionEntity> records = this.queryUnNotifiedList();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[Initializing] step 1: query global transactions from db");
            }
            // With no rows left from an earlier shutdown, the thread ends without calling the
            // monitor. This also keeps batchUpdate from getting an empty list.
            if (CollectionUtils.isEmpty(records)) {
                LOGGER.info("[Initializing] not notified any global transactions");
                return;
            }
            List<String> xidList = records.stream().map(GlobalTransactionEntity::getXid).toList();
            // retry runs from 0 to NOTICE_RETRY_TIMES inclusive, giving up to NOTICE_RETRY_TIMES +
            // 1 attempts; with a value of 3, four attempts are made.
            int retry = 0;
            while (retry <= DWSeataPluginConstants.NOTICE_RETRY_TIMES) {
                // The post and the status update are retried together, so if only the update
                // fails, the next attempt posts the same xids again.
                try {
                    // step 2: batch notify the above transactions
                    this.notifySeataMonitor(xidList);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("[Initializing] step 2: notify seata monitor");
                    }
                    // step 3: update notice status
                    this.batchUpdate(xidList, DWSeataPluginConstants.NOTICE_STATUS_YES);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("[Initializing] step 3: batch update global transactions status");
                    }
                    // Both the post and the update succeeded, so the loop ends.
                    break;
                } catch (Exception e) {
                    // Only the final failed attempt is logged; earlier failures just wait and try
                    // again.
                    if (retry == DWSeataPluginConstants.NOTICE_RETRY_TIMES) {
                        LOGGER.error("[Initializing] push global transactions failed with retry [{}] times", retry, e);
                    }
                    try {
                        Thread.sleep(DWSeataPluginConstants.NOTICE_RETRY_INTERVAL);
                    } catch (InterruptedException e1) {
                        LOGGER.error("Thread interrupted:", e1);
                    }
                    retry++;
                }
            }
            LOGGER.info("[Initializing] notify seata notice finished.");
        }).start();
    }

    /**
     * Throws DWSeataPluginException when the request cannot be sent or read, when the reply has no
     * response object, or when its success flag is false. A normal return means the monitor
     * accepted the xids.
     */
    private void notifySeataMonitor(List<String> xidList) {
        String responseBody = "";
        try {
            HttpPost post = new HttpPost(this.seataMonitorUrl + "/restful/standard/default/api/cleanSeataTx");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Client-Agent", "mobileplatform-2.0.1.1");
            post.addHeader("digi-middleware-auth-user", "");
            // Gson turns NoticeParam into a JSON body keyed xidList and appId.
            post.setEntity(new StringEntity(DWGsonProvider.getGson().toJson(new NoticeParam(xidList, this.appId))));
            // try-with-resources releases the response even if reading the body fails, and the
            // body is decoded as UTF-8.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Send and read errors are wrapped with the full stack trace as text, so callers see a
            // single exception type.
            throw new DWSeataPluginException("Post seata monitor error: " + ExceptionUtils.getStackTrace(e));
        }
        // Parsing happens outside the try, so a malformed body surfaces as Gson's own exception
        // rather than DWSeataPluginException.
        DWSeataHttpResponseEntity result = DWGsonProvider.getGson().fromJson(responseBody, DWSeataHttpResponseEntity.class);
        if (isNull(result.getResponse()) || !result.getResponse().getSuccess()) {
            throw new DWSeataPluginException("Call seata monitor response failed, response body: " + responseBody);
        }
    }

    /**
     * Returns an empty list, never null, when no row has status NOTICE_STATUS_NO for this app; SQL
     * errors are rethrown as DWSeataPluginException.
     */
    private List<GlobalTransactionEntity> queryUnNotifiedList() {
        List<GlobalTransactionEntity> resultList = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectPst = null;
        ResultSet rs = null;
        try {
            // step 1: get connection
            conn = this.basicDataSource.getConnection();
            // step 2: get data
            selectPst = conn.prepareStatement("SELECT `app_id`, `xid`, `branch_type`, `begin_time`, `notice_status`, `retry_times`, `gmt_created`, `gmt_modified` FROM `dw_seata_notice` WHERE `notice_status` = ? AND `app_id` = ?");
            selectPst.setInt(1, DWSeataPluginConstants.NOTICE_STATUS_NO);
            selectPst.setString(2, this.appId);
            rs = selectPst.executeQuery();
            if (!isNull(rs)) {
                while (rs.next()) {
                    GlobalTransactionEntity entity = this.populateEntity(rs);
                    resultList.add(entity);
                }
            }
        } catch (SQLException e) {
            throw new DWSeataPluginException("Execute 'queryUnNotifiedList' error:" + ExceptionUtils.getStackTrace(e));
        } finally {
            // Resources close in the reverse order they were opened, and a close failure is only
            // logged so the loaded list is still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (selectPst != null) {
                    selectPst.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException closeEx) {
                LOGGER.error("Failed to close JDBC resource while 'queryUnNotifiedList'", closeEx);
            }
        }
        return resultList;
    }

    /**
     * Inserts all records in one transaction: either every row is committed or, on any
     * SQLException, the batch is rolled back and the error is rethrown.
     */
    private void batchInsert(List<GlobalTransactionEntity> records) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            // step 1: get connection
            conn = this.basicDataSource.getConnection();
            // step 2: insert to db
            pstmt = conn.prepareStatement("INSERT INTO `dw_seata_notice`(`app_id`, `xid`, `branch_type`, `begin_time`, `notice_status`, `retry_times`, `gmt_created`, `gmt_modified`)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // Autocommit is off so that executeBatch and commit form one unit that rollback can
            // undo.
            conn.setAutoCommit(false);
            for (GlobalTransactionEntity record : records) {
                // Created and modified times are taken as each row is bound. app_id comes from
                // this handler rather than the record, because entries built by
                // DWSeataThreadLocalContextCore never set appId.
                Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
                pstmt.setString(1, this.appId);
                pstmt.setString(2, record.getXid());
                pstmt.setString(3, record.getBranchType());
                pstmt.setTimestamp(4, record.getBeginTime());
                // A null status or retry count is stored as 0, and entries from the context core
                // set neither.
                pstmt.setInt(5, isNull(record.getNoticeStatus()) ? 0 : record.getNoticeStatus());
                pstmt.setInt(6, isNull(record.getRetryTimes()) ? 0 : record.getRetryTimes());
                pstmt.setTimestamp(7, currentTimestamp);
                pstmt.setTimestamp(8, currentTimestamp);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            conn.commit();
        } catch (SQLException e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException ex) {
                LOGGER.error("Rollback 'batchInsert' error", ex);
            }
            throw new DWSeataPluginException("Execute 'batchInsert' error: " + ExceptionUtils.getStackTrace(e));
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to close JDBC resource while 'batchInsert'", e);
            }
        }
    }

    /**
     * Sets the given status on the listed xids and adds one to retry_times on each matched row of
     * this app. xidList must not be empty, since IN () is not valid SQL, and both callers check
     * this first.
     */
    private void batchUpdate(List<String> xidList, Integer status) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int index = 1;
        try {
            // Builds one placeholder per xid; for three xids the clause becomes IN (?, ?, ?).
            String[] valueArray = Collections.nCopies(xidList.size(), "?").toArray(new String[xidList.size()]);
            String execSql = String.format("UPDATE `dw_seata_notice` SET `retry_times` = `retry_times` + 1, `notice_status` = ?, `gmt_modified` = ? WHERE `app_id` = ? AND `xid` IN (%s)", StringUtils.join(valueArray, ", "));
            // step 1: get connection
            conn = this.basicDataSource.getConnection();
            // step 2: update the status to yes
            conn.setAutoCommit(true);
            // Autocommit was switched on just above, so this single UPDATE commits without an
            // explicit commit call.
            pstmt = conn.prepareStatement(execSql);
            // Parameters bind in clause order: 1 is status, 2 is the modified time, 3 is app_id,
            // and the xids start at 4, so three xids fill 4, 5 and 6.
            pstmt.setInt(index++, status);
            pstmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(index++, this.appId);
            for (String xid : xidList) {
                pstmt.setString(index, xid);
                index++;
            }
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new DWSeataPluginException("Execute 'batchUpdate' error:" + ExceptionUtils.getStackTrace(e));
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to close JDBC resource while 'batchUpdate'", e);
            }
        }
    }

    /**
     * Removes this app's rows already marked NOTICE_STATUS_YES, so reported rows from earlier runs
     * do not accumulate.
     */
    private void batchDelete() {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            // step 1: get connection
            conn = this.basicDataSource.getConnection();
            // step 2: delete the data that has been notified
            pstmt = conn.prepareStatement("DELETE FROM `dw_seata_notice` WHERE `notice_status` = ? AND `app_id` = ?");
            pstmt.setInt(1, DWSeataPluginConstants.NOTICE_STATUS_YES);
            pstmt.setString(2, this.appId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new DWSeataPluginException("Execute 'batchDelete' error:" + ExceptionUtils.getStackTrace(e));
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to close JDBC resource while 'batchDelete'", e);
            }
        }
    }

    /**
     * Copies one row into an entity, and getInt returns 0 for a SQL NULL in notice_status or
     * retry_times.
     */
    private GlobalTransactionEntity populateEntity(ResultSet rs) throws SQLException {
        GlobalTransactionEntity entity = new GlobalTransactionEntity();
        entity.setAppId(rs.getString("app_id"));
        entity.setXid(rs.getString("xid"));
        entity.setBeginTime(rs.getTimestamp("begin_time"));
        entity.setBranchType(rs.getString("branch_type"));
        entity.setNoticeStatus(rs.getInt("notice_status"));
        entity.setRetryTimes(rs.getInt("retry_times"));
        entity.setGmtCreated(rs.getTimestamp("gmt_created"));
        entity.setGmtModified(rs.getTimestamp("gmt_modified"));
        return entity;
    }

}
