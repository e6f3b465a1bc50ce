package org.quartz.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.core.DWQuartzScheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;

/**
 * StdSchedulerFactory whose schedulers are DWStdScheduler over DWQuartzScheduler. Quartz builds
 * its own QuartzScheduler before it asks for the Scheduler; that one is put out of service here
 * (its idle scheduler thread halted, its signaler pointed at the DW scheduler, which the job
 * store is then given) and the DW scheduler, on the same resources, takes its place.
 */
public class DWStdSchedulerFactory extends StdSchedulerFactory {

	private final Properties properties;

	public DWStdSchedulerFactory(Properties properties) throws SchedulerException {
		super(properties);
		this.properties = properties;
	}

	@Override
	protected Scheduler instantiate(QuartzSchedulerResources rsrcs, QuartzScheduler qs) {
		try {
			long idleWaitTime = longProperty(PROP_SCHED_IDLE_WAIT_TIME, -1L);
			// 15000 ms is Quartz's own default retry interval. -1 stands for no idle wait time
			// given.
			long dbFailureRetryInterval = longProperty(PROP_SCHED_DB_FAILURE_RETRY_INTERVAL, 15000L);
			DWQuartzScheduler dwScheduler = new DWQuartzScheduler(rsrcs, idleWaitTime, dbFailureRetryInterval);

			// Reads Quartz's private fields schedThread and signaler by reflection. If either is
			// missing, this fails with IllegalStateException.
			Field schedThreadField = QuartzScheduler.class.getDeclaredField("schedThread");
			schedThreadField.setAccessible(true);
			Object schedThread = schedThreadField.get(qs);
			Method halt = schedThread.getClass().getDeclaredMethod("halt", boolean.class);
			halt.setAccessible(true);
			// halt(false) stops the replaced scheduler's thread without waiting for it to end.
			halt.invoke(schedThread, false);

			Field signalerField = QuartzScheduler.class.getDeclaredField("signaler");
			signalerField.setAccessible(true);
			// Quartz hands this signaler to the job store after this method returns, so the job
			// store then signals the DW scheduler.
			signalerField.set(qs, dwScheduler.getSchedulerSignaler());

			return new DWStdScheduler(dwScheduler);
		} catch (ReflectiveOperationException | SchedulerException e) {
			throw new IllegalStateException("cannot create the DW Quartz scheduler", e);
		}
	}

	/**
	 * Reads the property, falling back to the default value when it is unset or blank.
	 */
	private long longProperty(String key, long defaultValue) {
		String value = properties.getProperty(key);
		// A value that is not a whole number throws NumberFormatException, which the catch above
		// does not handle.
		return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
	}
}
