package com.drarenor.app.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * The workers a master hands out (settings "distributed.schedule.worker[n].*"): each worker's name
 * and the database it schedules in.
 */
public class DWDistributedScheduleWorkersProperties {

	/**
	 * Starts as an empty list, so a configuration without any worker[n] entries gives no workers
	 * rather than null. The setter can still put null here.
	 */
	private List<DWDistributedScheduleWorkerProperties> worker = new ArrayList<>();

	public List<DWDistributedScheduleWorkerProperties> getWorker() {
		return worker;
	}

	public void setWorker(List<DWDistributedScheduleWorkerProperties> worker) {
		this.worker = worker;
	}

	/**
	 * One worker; the master sends it as JSON, so the field names are the payload's keys.
	 */
	public static class DWDistributedScheduleWorkerProperties {

		/**
		 * This name goes into the worker's key, DWQuartz::worker::<name>, so each worker needs a
		 * name of its own.
		 */
		private String workName;

		private String dbUrl;

		private String dbUserName;

		private String dbPassword;

		public String getWorkName() {
			return workName;
		}

		public void setWorkName(String workName) {
			this.workName = workName;
		}

		public String getDbUrl() {
			return dbUrl;
		}

		public void setDbUrl(String dbUrl) {
			this.dbUrl = dbUrl;
		}

		public String getDbUserName() {
			return dbUserName;
		}

		public void setDbUserName(String dbUserName) {
			this.dbUserName = dbUserName;
		}

		public String getDbPassword() {
			return dbPassword;
		}

		public void setDbPassword(String dbPassword) {
			this.dbPassword = dbPassword;
		}
	}
}
