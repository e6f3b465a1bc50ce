package com.drarenor.app.schedule.quartz.jdbcjobstore;

import com.drarenor.app.schedule.entity.UpdateBatchPojo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.Constants;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;

/**
 * The JDBC job store of the DW schedulers (org.quartz.jobStore.class), with the batch replace of
 * schedules that DWStdScheduler offers.
 */
public class DWJobStore extends JobStoreTX {

	/**
	 * In one transaction, for each schedule: removes the triggers of its jobs (schedule type 1,
	 * run at a time) or all the jobs of its group (the schedule id), works out each new trigger's
	 * first fire time and, when the schedule is enabled ("Y"), stores its jobs and triggers.
	 */
	public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos, final boolean replace)
			throws JobPersistenceException {
		// The trigger lock and one transaction cover the whole list. Any failure rolls back every
		// schedule in it, not just the one that failed.
		executeInLock(LOCK_TRIGGER_ACCESS, conn -> {
			try {
				for (UpdateBatchPojo updateBatchPojo : updateBatchPojos) {
					Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = updateBatchPojo.getTriggersAndJobs();
					// Type 1 keeps its jobs and drops only their triggers. Other types drop every
					// job in the group named by the schedule id, together with its triggers.
					if (updateBatchPojo.getScheduleType() == 1) {
						for (JobDetail job : triggersAndJobs.keySet()) {
							for (TriggerKey triggerKey : getDelegate().selectTriggerKeysForJob(conn, job.getKey())) {
								removeTrigger(conn, triggerKey);
							}
						}
					} else {
						for (JobKey jobKey : getDelegate().selectJobsInGroup(conn, GroupMatcher.jobGroupEquals(updateBatchPojo.getScheduleId()))) {
							removeJob(conn, jobKey);
						}
					}
					// The removal above runs whatever the status, so a disabled schedule ends up
					// with nothing stored.
					boolean enabled = "Y".equals(updateBatchPojo.getEnableStatus());
					for (Map.Entry<JobDetail, Set<? extends Trigger>> entry : triggersAndJobs.entrySet()) {
						if (enabled) {
							storeJob(conn, entry.getKey(), replace);
						}
						for (Trigger each : entry.getValue()) {
							OperableTrigger trigger = (OperableTrigger) each;
							trigger.setJobKey(entry.getKey().getKey());
							// Validation and the first fire time run even for a disabled schedule,
							// so a bad trigger fails the whole batch although nothing would be
							// stored for it.
							trigger.validate();
							Calendar calendar = trigger.getCalendarName() == null ? null : retrieveCalendar(conn, trigger.getCalendarName());
							Date firstFireTime = trigger.computeFirstFireTime(calendar);
							if (!enabled) {
								continue;
							}
							if (firstFireTime == null) {
								throw new JobPersistenceException("Based on configured schedule, the given trigger '" + trigger.getKey() + "' will never fire.");
							}
							storeTrigger(conn, trigger, entry.getKey(), replace, Constants.STATE_WAITING, false, false);
						}
					}
				}
			} catch (JobPersistenceException e) {
				// Passed on unchanged, so the never-fire message is not wrapped a second time.
				throw e;
			} catch (SQLException | SchedulerException e) {
				throw new JobPersistenceException("Couldn't replace the jobs and triggers: " + e.getMessage(), e);
			}
			return null;
		});
	}
}
