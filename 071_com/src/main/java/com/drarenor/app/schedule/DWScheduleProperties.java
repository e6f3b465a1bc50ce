/*
 * Holds the scheduler's switches and mail server settings in a bean filled through setters. It
 * also keeps one process-wide static instance, which DistributedScheduleUtils reads through
 * getDefaultProperties. Until setDefaultProperties replaces it, readers get a fresh instance with
 * only the field defaults: disabled, job-exists check on, port 25 and a new distributed settings
 * object. Replacing it swaps the whole object, so code that calls getDefaultProperties each time
 * sees the new one, while a reference taken earlier still points at the old one.
 */
package com.drarenor.app.schedule;

/**
 * Settings of the scheduler (bean "dw-schedule-properties"); the instance the configuration builds
 * is also the static default that the jobs read.
 */
public class DWScheduleProperties {

	/**
	 * Starts as a default-built instance, so getDefaultProperties returns null only if a caller
	 * sets null.
	 */
	private static DWScheduleProperties defaultProperties = new DWScheduleProperties();

	/**
	 * Not null unless a caller sets null; DistributedScheduleUtils still checks for null before
	 * asking isEnabled.
	 */
	private DWDistributedScheduleProperties distributedScheduleProperties = new DWDistributedScheduleProperties();

	private boolean enabled;

	/**
	 * True by default, unlike the other two switches, which start false.
	 */
	private boolean executeJobCheckExists = true;

	private boolean remoteInvocation;

	private String emailSMTPHost;

	/**
	 * Port 25 unless set. The other mail fields start null, and the transport type is a boxed
	 * Integer, so unset stays null rather than 0.
	 */
	private int emailSMTPPort = 25;

	private String emailUserName;

	private String emailPassword;

	private Integer emailTransportType;

	private String emailSender;

	public static DWScheduleProperties getDefaultProperties() {
		return defaultProperties;
	}

	public static void setDefaultProperties(DWScheduleProperties defaultProperties) {
		DWScheduleProperties.defaultProperties = defaultProperties;
	}

	public DWDistributedScheduleProperties getDistributedScheduleProperties() {
		return distributedScheduleProperties;
	}

	public void setDistributedScheduleProperties(DWDistributedScheduleProperties distributedScheduleProperties) {
		this.distributedScheduleProperties = distributedScheduleProperties;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isExecuteJobCheckExists() {
		return executeJobCheckExists;
	}

	public void setExecuteJobCheckExists(boolean executeJobCheckExists) {
		this.executeJobCheckExists = executeJobCheckExists;
	}

	public boolean isRemoteInvocation() {
		return remoteInvocation;
	}

	public void setRemoteInvocation(boolean remoteInvocation) {
		this.remoteInvocation = remoteInvocation;
	}

	public void setEmailSMTPHost(String emailSMTPHost) {
		this.emailSMTPHost = emailSMTPHost;
	}

	public void setEmailSMTPPort(int emailSMTPPort) {
		this.emailSMTPPort = emailSMTPPort;
	}

	public void setEmailUserName(String emailUserName) {
		this.emailUserName = emailUserName;
	}

	public void setEmailPassword(String emailPassword) {
		this.emailPassword = emailPassword;
	}

	public void setEmailTransportType(Integer emailTransportType) {
		this.emailTransportType = emailTransportType;
	}

	public void setEmailSender(String emailSender) {
		this.emailSender = emailSender;
	}
}
