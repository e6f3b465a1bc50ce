package com.drarenor.app.schedule.entity;

import java.io.Serializable;

/**
 * The result a scheduled job (DWJob.executeJob) hands back: its execute status ("completed",
 * "error", ...), a message and a detail, which the job listener writes to the run's record.
 */
public class DWJobResult implements Serializable {

	/**
	 * Changing this value makes results serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String executeStatus;

	private String message;

	private String messageDetail;

	/**
	 * Stays null unless the job sets it.
	 */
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
}
