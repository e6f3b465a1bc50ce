/*
 * Holds the distributed scheduler's settings as plain fields filled through setters. They cover an
 * on/off switch, the node's role flags and URLs, worker timing values, HTTP client limits and the
 * job retry rule. The role flags are separate booleans with no cross-check, so a node may be
 * flagged as both master and worker. Only some values have getters. The serving port is not stored
 * at all; it is read from the application config each time.
 */
package com.drarenor.app.schedule;

import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Settings of the distributed scheduler (bean "dw-distributed-schedule-properties"): the role of
 * this node (master, higher master, worker), the master's and the job application's URLs, the
 * worker timings and the job retry rule.
 */
public class DWDistributedScheduleProperties {

	/**
	 * The switch and the three role flags are false until a setter runs.
	 */
	private boolean enabled;

	/**
	 * Null until set, and stored as given with no format check.
	 */
	private String targetJobAppUrl;

	private boolean simpleMaster;

	private boolean higherMaster;

	private String masterUrl;

	private boolean worker;

	private String workerUrl;

	/**
	 * The int settings from here down are 0 when never set and are stored without any range check.
	 */
	private int distributedScheduleWorkerTimeout;

	private int distributedScheduleWorkerHeartbeatInterval;

	private int distributedScheduleWorkerReconnectInterval;

	private int httpClientConnectionMaxTotal;

	private int httpClientConnectionRequestTimeout;

	private int httpClientConnectionTimeout;

	private int httpClientConnectionSocketTimeout;

	private int httpClientMaxRetries;

	/**
	 * Together with scheduleRetrySleepSeconds this forms the retry rule, and both values can be
	 * read back through their getters.
	 */
	private int scheduleRetryTimes;

	private int scheduleRetrySleepSeconds;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTargetJobAppUrl() {
		return targetJobAppUrl;
	}

	public void setTargetJobAppUrl(String targetJobAppUrl) {
		this.targetJobAppUrl = targetJobAppUrl;
	}

	public boolean isSimpleMaster() {
		return simpleMaster;
	}

	public void setSimpleMaster(boolean simpleMaster) {
		this.simpleMaster = simpleMaster;
	}

	public boolean isHigherMaster() {
		return higherMaster;
	}

	public void setHigherMaster(boolean higherMaster) {
		this.higherMaster = higherMaster;
	}

	public String getMasterUrl() {
		return masterUrl;
	}

	public void setMasterUrl(String masterUrl) {
		this.masterUrl = masterUrl;
	}

	public boolean isWorker() {
		return worker;
	}

	public void setWorker(boolean worker) {
		this.worker = worker;
	}

	public void setWorkerUrl(String workerUrl) {
		this.workerUrl = workerUrl;
	}

	public void setDistributedScheduleWorkerTimeout(int distributedScheduleWorkerTimeout) {
		this.distributedScheduleWorkerTimeout = distributedScheduleWorkerTimeout;
	}

	public void setDistributedScheduleWorkerHeartbeatInterval(int distributedScheduleWorkerHeartbeatInterval) {
		this.distributedScheduleWorkerHeartbeatInterval = distributedScheduleWorkerHeartbeatInterval;
	}

	public void setDistributedScheduleWorkerReconnectInterval(int distributedScheduleWorkerReconnectInterval) {
		this.distributedScheduleWorkerReconnectInterval = distributedScheduleWorkerReconnectInterval;
	}

	public void setHttpClientConnectionMaxTotal(int httpClientConnectionMaxTotal) {
		this.httpClientConnectionMaxTotal = httpClientConnectionMaxTotal;
	}

	public void setHttpClientConnectionRequestTimeout(int httpClientConnectionRequestTimeout) {
		this.httpClientConnectionRequestTimeout = httpClientConnectionRequestTimeout;
	}

	public void setHttpClientConnectionTimeout(int httpClientConnectionTimeout) {
		this.httpClientConnectionTimeout = httpClientConnectionTimeout;
	}

	public void setHttpClientConnectionSocketTimeout(int httpClientConnectionSocketTimeout) {
		this.httpClientConnectionSocketTimeout = httpClientConnectionSocketTimeout;
	}

	public void setHttpClientMaxRetries(int httpClientMaxRetries) {
		this.httpClientMaxRetries = httpClientMaxRetries;
	}

	public int getScheduleRetryTimes() {
		return scheduleRetryTimes;
	}

	public void setScheduleRetryTimes(int scheduleRetryTimes) {
		this.scheduleRetryTimes = scheduleRetryTimes;
	}

	public int getScheduleRetrySleepSeconds() {
		return scheduleRetrySleepSeconds;
	}

	public void setScheduleRetrySleepSeconds(int scheduleRetrySleepSeconds) {
		this.scheduleRetrySleepSeconds = scheduleRetrySleepSeconds;
	}

	/**
	 * The port this node serves on (setting "serverPort"), which a worker announces with its
	 * address.
	 */
	public String getDistributedScheduleWorkerServerPort() {
		// Not cached in this object: each call asks DWApplicationConfigUtils, so no setter here
		// can change the value.
		return DWApplicationConfigUtils.getProperty("serverPort");
	}
}
