/*
 * Extends the Quartz Key with a job-data map held alongside the name and group.
 * convertToTriggerKey drops the map and builds a plain TriggerKey from only the name and group.
 */
package com.drarenor.app.schedule.entity;

import java.util.Map;

import org.quartz.TriggerKey;
import org.quartz.utils.Key;

public class DWTriggerKey extends Key<TriggerKey> {
	/**
	 * Default Serial ID of the Object
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the caller's map reference as given and returns it unchanged from getJobData.
	 */
	private Map<String, Object> JOB_DATA;

	public DWTriggerKey(String name, String group, Map<String, Object> jobData) {
		super(name, group);
		this.JOB_DATA = jobData;
	}

	public static TriggerKey convertToTriggerKey(DWTriggerKey dwTriggerKey) {
		return TriggerKey.triggerKey(dwTriggerKey.getName(), dwTriggerKey.getGroup());
	}

	public Map<String, Object> getJobData() {
		return this.JOB_DATA;
	}
}
