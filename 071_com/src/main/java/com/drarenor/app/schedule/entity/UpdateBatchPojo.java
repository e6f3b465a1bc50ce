/*
 * Carries a map from each Quartz JobDetail to its triggers, together with a schedule's enable
 * status, type and id. The fields have no setters, so they are fixed at construction, although the
 * map is shared by reference.
 */
package com.drarenor.app.schedule.entity;

import java.util.Map;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public class UpdateBatchPojo {

	private Map<JobDetail, Set<? extends Trigger>> triggersAndJobs;

	private String enableStatus;

	/**
	 * Kept as an int here, whereas DWScheduleQuartzInfo keeps scheduleType as a String.
	 */
	private int scheduleType;

	private String scheduleId;

	public UpdateBatchPojo(Map<JobDetail, Set<? extends Trigger>> triggersAndJobs, String enableStatus,
			int scheduleType, String scheduleId) {
		this.triggersAndJobs = triggersAndJobs;
		this.enableStatus = enableStatus;
		this.scheduleType = scheduleType;
		this.scheduleId = scheduleId;
	}

	public Map<JobDetail, Set<? extends Trigger>> getTriggersAndJobs() {
		return triggersAndJobs;
	}

	public String getEnableStatus() {
		return enableStatus;
	}

	public int getScheduleType() {
		return scheduleType;
	}

	public String getScheduleId() {
		return scheduleId;
	}
}
