package com.obnenia.component.schedule.api;

/**
 * Settings the scheduler takes from the program that hosts it.
 */
public interface ScheduleConfigProvider {

	/**
	 * Whether the service chain (call tracing) runs, whose context a job's thread must clear.
	 */
	boolean isServiceChainEnabled();

	/**
	 * Whether the program runs with tenants, as the host program's tenant handling has it.
	 */
	boolean isTenantEnabled();

	/**
	 * The tenant column of the schedule tables, e.g. tenantsid.
	 */
	String getTenantColumnName();

	/**
	 * The tag the DAO turns into the tenant condition of an SQL statement, e.g. ${tenantsid}.
	 */
	String getTenantTagByColumnName();

	/**
	 * Seconds a worker's key lives in Redis without a heartbeat.
	 */
	long getDistributedScheduleWorkerTimeout(String defaultValue);
}
