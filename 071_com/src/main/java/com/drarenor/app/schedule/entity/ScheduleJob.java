/*
 * Pairs one Quartz JobDetail with its set of triggers. Both are kept and returned as the exact
 * references passed to the constructor, with no null checks.
 */
package com.drarenor.app.schedule.entity;

import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public class ScheduleJob {

	private JobDetail jobDetail;

	private Set<Trigger> triggers;

	public ScheduleJob(JobDetail jobDetail, Set<Trigger> triggers) {
		this.jobDetail = jobDetail;
		this.triggers = triggers;
	}

	public JobDetail getJobDetail() {
		return this.jobDetail;
	}

	public Set<Trigger> getTriggers() {
		return this.triggers;
	}
}
