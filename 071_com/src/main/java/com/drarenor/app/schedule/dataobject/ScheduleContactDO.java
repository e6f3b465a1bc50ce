/*
 * Serializable row object for one mail recipient of a schedule, tied to it by scheduleId. Every
 * field is a plain String or Integer with a matching getter and setter and no checks, so values
 * such as mailType and sendCondition are kept as text exactly as they are set.
 */
package com.drarenor.app.schedule.dataobject;

import java.io.Serializable;

/**
 * 排程聯絡人(dw_schedule_contact): 執行狀態等於 sendCondition 時寄信給 receiverEmail
 */
public class ScheduleContactDO implements Serializable {

    /**
     * A fixed version id, so Java serialization still accepts streams written before fields were
     * added or removed.
     */
    private static final long serialVersionUID = 1L;

    // 流水號
    private Integer id;

    // 排程ID
    private String scheduleId;

    // 收件人名稱
    private String receiverName;

    // 收件人郵箱
    private String receiverEmail;

    // 1:收件人 2:副本 3:密件
    private String mailType;

    // 郵件主旨
    private String mailSubject;

    // 郵件內容
    private String mailContent;

    // 寄信條件: 執行狀態, 例如 completed、error
    private String sendCondition;

    /**
     * A boxed Integer, so a row that has no number yet carries null rather than 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    /**
     * Text, not a number, so "1", "2" and "3" must be compared as strings.
     */
    public String getMailType() {
        return mailType;
    }

    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getMailContent() {
        return mailContent;
    }

    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }

    /**
     * A String rather than an enum, so any status text is accepted and none is checked here.
     */
    public String getSendCondition() {
        return sendCondition;
    }

    public void setSendCondition(String sendCondition) {
        this.sendCondition = sendCondition;
    }
}
