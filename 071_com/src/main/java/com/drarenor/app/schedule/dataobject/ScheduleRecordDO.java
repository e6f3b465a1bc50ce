/*
 * Serializable row object for one run of a schedule: the run's own executeId, its schedule and
 * job, start and end times, status, messages and the parameters it ran with. The getters and
 * setters do no checks and no copying, so the Date and Map objects handed in are the very ones
 * held and returned.
 */
package com.drarenor.app.schedule.dataobject;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 排程執行記錄(dw_schedule_record)
 */
public class ScheduleRecordDO implements Serializable {

    /**
     * A fixed version id, so Java serialization still accepts streams written before fields were
     * added or removed.
     */
    private static final long serialVersionUID = 1L;

    // 執行ID
    private String executeId;

    // 排程ID
    private String scheduleId;

    // 作業名稱
    private String jobName;

    // 開始時間
    private Date startTime;

    // 結束時間
    private Date endTime;

    // 執行狀態
    private String executeStatus;

    // 訊息
    private String message;

    // 訊息明細
    private String messageDetail;

    // 排程參數
    private Map<String, Object> scheduleParam;

    public String getExecuteId() {
        return executeId;
    }

    public void setExecuteId(String executeId) {
        this.executeId = executeId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Returns the held Date itself; a caller that changes it changes this record too.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Null until a caller sets it.
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageDetail() {
        return messageDetail;
    }

    public void setMessageDetail(String messageDetail) {
        this.messageDetail = messageDetail;
    }

    /**
     * Returned as held, not copied. When the record is serialized, every value in the map must be
     * serializable too, or writing it throws NotSerializableException.
     */
    public Map<String, Object> getScheduleParam() {
        return scheduleParam;
    }

    public void setScheduleParam(Map<String, Object> scheduleParam) {
        this.scheduleParam = scheduleParam;
    }
}
