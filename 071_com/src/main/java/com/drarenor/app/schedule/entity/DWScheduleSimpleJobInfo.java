package com.drarenor.app.schedule.entity;

import java.io.Serializable;

/**
 * What SimpleTriggerBuilderJob needs to add a repeating DWJobInvoker trigger for today: the job,
 * trigger and group names, the start and end as millisecond offsets from midnight and the
 * interval in milliseconds.
 */
public class DWScheduleSimpleJobInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobName;

	private String triggerName;

	private String groupName;

	/**
	 * Both times are strings holding milliseconds after midnight. For example, 09:30 is 9*3600000
	 * + 30*60000 = 34200000.
	 */
	private String startTime;

	private String endTime;

	private String internalTime;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * The step between fires, in milliseconds. Every 15 minutes is 900000.
	 */
	public String getInternalTime() {
		return internalTime;
	}

	public void setInternalTime(String internalTime) {
		this.internalTime = internalTime;
	}
}
