/*
 * Describes one tracked global transaction, both as an in-memory holder entry and as a row of
 * dw_seata_notice, whose columns carry the same names in snake case.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import java.sql.Timestamp;

public class GlobalTransactionEntity {

    private String appId;

    private String xid;

    /**
     * Holds "AT" or "XA" as set by the context core, or null if no branch type was bound.
     */
    private String branchType;

    private Timestamp beginTime;

    /**
     * Compared against NOTICE_STATUS_NO and NOTICE_STATUS_YES in the table, and a null value is
     * inserted as 0.
     */
    private Integer noticeStatus;

    /**
     * Raised by one in the table on each batchUpdate, and a null value is inserted as 0.
     */
    private Integer retryTimes;

    private Timestamp gmtCreated;

    private Timestamp gmtModified;


    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchType() {
        return branchType;
    }

    public void setBranchType(String branchType) {
        this.branchType = branchType;
    }

    public Timestamp getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Timestamp beginTime) {
        this.beginTime = beginTime;
    }

    public Integer getNoticeStatus() {
        return noticeStatus;
    }

    public void setNoticeStatus(Integer noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    public Integer getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(Integer retryTimes) {
        this.retryTimes = retryTimes;
    }

    public Timestamp getGmtCreated() {
        return gmtCreated;
    }

    public void setGmtCreated(Timestamp gmtCreated) {
        this.gmtCreated = gmtCreated;
    }

    public Timestamp getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(Timestamp gmtModified) {
        this.gmtModified = gmtModified;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
