/*
 * Bounds how long a Quartz job may run and vetoes overlapping runs of jobs that forbid
 * concurrency. When a trigger fires, the listener puts an execute_id into the job data and
 * schedules an InterruptMonitor to run max_runtime minutes later on its single-thread executor.
 * The returned future is kept in a ThreadLocal. triggerComplete, or a veto in vetoJobExecution,
 * cancels that future, so a job that ends in time is not interrupted. If the monitor does run, it
 * marks the execution record and the schedule as interrupted and then asks the scheduler to
 * interrupt the job. initialize must run before any firing, because it creates the executor and
 * registers the listener.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.quartz.multi.DataSourceProvider;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DWScheduleMailUtils;
import com.drarenor.app.schedule.util.DWScheduleServiceContextUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdScheduler;
import org.quartz.listeners.TriggerListenerSupport;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWJobInterruptListener extends TriggerListenerSupport implements SchedulerPlugin {

	private static final String CLASS_TAG = "[DWSchedule.DWQuartzJobListener]";
	private static Log log = LogFactory.getLog(DWJobInterruptListener.class);
	/**
	 * Fallback run limit in minutes, used when the job data has no max_runtime; with 30, a job
	 * still running half an hour after firing is interrupted.
	 */
	private long defalutMaxRuntime = 30;
	private String name = DWJobInterruptListener.class.getSimpleName();
	//ScheduledExecutorService用于存储当前定时任务，可以取消
	private ScheduledExecutorService executor;
	/**
	 * Holds the monitor future for each firing thread. The set in triggerFired and the cancel in
	 * triggerComplete or vetoJobExecution only work as a pair when Quartz calls them on the same
	 * thread.
	 */
	private static ThreadLocal<ScheduledFuture<?>> localFuture = new ThreadLocal<>();
	private Scheduler scheduler;
	/**
	 * Key under which initialize stores this instance in the scheduler context, and from which
	 * triggerFired looks it up again.
	 */
	private final static String JOB_INTERRUPT_MONITOR_KEY = "JOB_INTERRUPT_MONITOR_KEY";
	/**
	 * SimpleDateFormat is not thread-safe, and this static instance is shared by every firing
	 * thread, so it is only used while holding its lock.
	 */
	private static SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd-HHmmss");

	private void setFuture(ScheduledFuture<?> future) {
		localFuture.set(future);
	}

	/**
	 * The entry is removed before cancelling, so a later firing on the same pooled thread never
	 * sees a stale future. Returns false when no monitor was set, or when it had already run or
	 * been cancelled.
	 */
	private boolean cancelFuture(boolean mayInterruptIfRunning) {
		boolean result = false;

		ScheduledFuture<?> future = localFuture.get();
		if (future != null) {
			localFuture.remove();
			result = future.cancel(mayInterruptIfRunning);
		}

		return result;
	}
	  /**
     * Returns the name of this TriggerListener.
     */
	@Override
    public String getName() {
        return name;
    }
    
    @Override
	public void initialize(String name, Scheduler scheduler,
			ClassLoadHelper classLoadHelper) throws SchedulerException {
        // Quartz passes the plugin's configured name, which replaces the class-name default and is
        // what getName reports.
        this.name = name;

		executor = Executors.newScheduledThreadPool(1);

		// Registering in the context lets triggerFired reach the instance that owns the executor;
		// a firing before this step would find nothing under the key.
		scheduler.getContext().put(JOB_INTERRUPT_MONITOR_KEY, this);
		this.scheduler = scheduler;
		this.scheduler.getListenerManager().addTriggerListener(this);
	}

	/**
	 * Queues one InterruptMonitor to run delay minutes from now. The monitor carries the data
	 * source's schedule context, so it can write records without resolving the data source again.
	 */
	public ScheduledFuture scheduleJobInterruptMonitor(String dataSource, JobKey jobkey, long delay,String executeId) {
		DWScheduleContext scheduleContext = DWScheduleContext.getInstance(dataSource);
        return executor.schedule(new InterruptMonitor(jobkey, scheduler, scheduleContext,executeId,dataSource),
                delay,
                TimeUnit.MINUTES);
    }

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		try {
			DWJobInterruptListener listener = (DWJobInterruptListener) context.getScheduler().getContext().get(JOB_INTERRUPT_MONITOR_KEY);
			long jobDataDelay = defalutMaxRuntime;
			// max_runtime overrides the default only when present; the schedule stores it as text,
			// which must be a number.
			if (context.getJobDetail().getJobDataMap().get("max_runtime") != null) {
				jobDataDelay = context.getJobDetail().getJobDataMap().getLongValue("max_runtime");
			}
			JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
			String scheduleId = jobDataMap.getString("schedule_id");
			String executeId;
			// execute_id is the firing time in yyyyMMdd-HHmmss form, then a dash and the schedule
			// id. Schedule 42 firing at 09:30:00 gets an id ending in -093000-42.
			synchronized (sdf) {
				executeId = sdf.format(new Date())+"-"+scheduleId;
			}
			// Stored in the job data so that the job listener's record insert and the monitor's
			// later update refer to the same execute_id.
			jobDataMap.put("execute_id",executeId);
			Scheduler scheduler = context.getScheduler();
			String dataSource;
			try {
				// The data source name comes from the scheduler instance. Reflection failures are
				// wrapped, so the outer catch logs them and no monitor is scheduled.
				dataSource = DataSourceProvider.get((StdScheduler) scheduler);
			} catch (NoSuchFieldException  | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				throw new SchedulerException(e);
			}
			setFuture( listener.scheduleJobInterruptMonitor(dataSource,context.getJobDetail().getKey(), jobDataDelay,executeId));
			log.debug("Job's Interrupt Monitor has been scheduled to interrupt with the delay :" + jobDataDelay);
		} catch (SchedulerException e) {
			log.info("Error scheduling interrupt monitor "+e.getMessage(),e);
		}
	}

	/**
	 * Runs once on the executor thread, when a job is still running after its limit.
	 */
	static class InterruptMonitor implements Runnable {
		private final JobKey jobKey;
		private final Scheduler scheduler;
		private final DWScheduleContext scheduleContext;
		private final Logger log = LoggerFactory.getLogger(getClass());
		private final String exeCuteId;
		private final String dataSource;
		InterruptMonitor(JobKey jobKey, Scheduler scheduler,DWScheduleContext scheduleContext,String exeCuteId,String dataSource) {
			this.jobKey = jobKey;
			this.scheduler = scheduler;
			this.scheduleContext = scheduleContext;
			this.exeCuteId = exeCuteId;
			this.dataSource = dataSource;
		}

		@Override
		public void run() {
			try {
                log.info("Interrupting Job as it ran more than the configured max time. Job Details [" + jobKey.getName() + ":" + jobKey.getGroup() + "]");
				JobDataMap jobDataMap = scheduler.getJobDetail(jobKey).getJobDataMap();
				// The profile is set up on this thread from the job's data before any record is
				// written.
				DWScheduleServiceContextUtil.initProfile(jobDataMap, dataSource);

				String  scheduleId = jobDataMap.getString("schedule_id");
				// Both rows are updates ($state U): the execution record carries execute_id, and
				// the schedule row carries schedule_id.
				DWDataSet dataSet = new DWDataSet();
				DWDataRow row = dataSet.newTable("dw_schedule_record").newRow();
				row.set("execute_id", exeCuteId);
				row.set("schedule_id", scheduleId);
				row.set("execute_status", "interrupt");
				row.set("end_time", new Timestamp(new java.util.Date().getTime()));
				row.set("$state", "U");

				DWDataRow scheduleRow = dataSet.newTable("dw_schedule").newRow();
				scheduleRow.set("schedule_id", scheduleId);
				scheduleRow.set("recent_status", "interrupted");
				scheduleRow.set("$state", "U");

				scheduleContext.updateScheduleAndRecordByDataSet(dataSet);
				// The interrupt comes after the write, so a failed write leaves the job running.
				// Quartz can only interrupt jobs that implement InterruptableJob; for other jobs
				// this throws and the error is logged below.
				scheduler.interrupt(jobKey);
			}catch(Exception ex) {
				log.info("Error interrupting Job: "+ex.getMessage(),ex);
			}

		}
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
		// Cancels the pending monitor first, with interruption allowed. It then mails the contact
		// list with whatever execute_status the job left in its data; mail errors are logged, not
		// rethrown.
		cancelFuture(true);
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		String executeState = jobDataMap.getString("execute_status");
		Object contactList = jobDataMap.get("contact_list");
		try {
            DWScheduleMailUtils.sendEmail(contactList, executeState);
        } catch (Exception e){
            DWScheduleExceptionUtils.log(log,CLASS_TAG, e);
        }
		
	}

    /**
     * @param trigger
     *            the <code>Trigger</code> that has fired.
     * @param context
     *            The <code>JobExecutionContext</code> that will be passed to
     *            the <code>Job</code>'s <code>execute(xx)</code> method.
     * @return true if Job should not be fired, otherwise false.
     */

	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {

		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		// The check applies only when is_allow_concurrent is present and not Y (in any letter
		// case); if the key is absent, runs may overlap.
		if (jobDataMap.containsKey("is_allow_concurrent")  && !"Y".equalsIgnoreCase((String) jobDataMap.get("is_allow_concurrent"))) {
			JobKey jobKey = context.getJobDetail().getKey();
			List<JobExecutionContext> excutingJobs;
			Scheduler scheduler = context.getScheduler();
			try {
				// Quartz calls triggerFired before this veto check, so a monitor is already
				// scheduled and must be cancelled when a running job with the same key is found.
				excutingJobs = scheduler.getCurrentlyExecutingJobs();
				for (JobExecutionContext jobContext : excutingJobs) {
					if (jobContext.getJobDetail().getKey().equals(jobKey)) {
						String message = jobKey + " is already running.";
						log.info(message);
						cancelFuture(true);
						return true;

					}
				}

			} catch (SchedulerException e) {
				DWScheduleExceptionUtils.log(log,CLASS_TAG, e);
				// If the list of running jobs cannot be read, the firing is allowed.
				return false;
			}
		}
		return false;
	}

	@Override
	public void shutdown() {
		// Stops new monitors from being accepted. Under the default ScheduledThreadPoolExecutor
		// policy, monitors already queued still run after shutdown.
		executor.shutdown();
	}

	@Override
	public void start() {
	}

    public long getDefalutMaxRuntime() {
        return defalutMaxRuntime;
    }

    public void setDefalutMaxRuntime(long defalutMaxRuntime) {
        this.defalutMaxRuntime = defalutMaxRuntime;
    }
}
