package org.quartz.impl;

import com.drarenor.app.schedule.entity.UpdateBatchPojo;

import java.util.List;

import org.quartz.SchedulerException;
import org.quartz.core.DWQuartzScheduler;

/**
 * The scheduler of the DW Quartz schedulers (DWStdSchedulerFactory): StdScheduler over a
 * DWQuartzScheduler, with the batch replace of schedules.
 */
public class DWStdScheduler extends StdScheduler {

	private final DWQuartzScheduler dwScheduler;

	public DWStdScheduler(DWQuartzScheduler scheduler) {
		super(scheduler);
		// Kept in its own field because the batch method exists only on DWQuartzScheduler, not on
		// the QuartzScheduler that StdScheduler holds.
		this.dwScheduler = scheduler;
	}

	/**
	 * Removes each schedule's jobs (or, for schedule type 1, its triggers) and stores the new ones
	 * of the enabled schedules, in one transaction of the job store.
	 */
	public void deleteBeforeStoreJobsAndTriggers(List<UpdateBatchPojo> updateBatchPojos, boolean replace)
			throws SchedulerException {
		this.dwScheduler.deleteBeforeStoreJobsAndTriggers(updateBatchPojos, replace);
	}
}
