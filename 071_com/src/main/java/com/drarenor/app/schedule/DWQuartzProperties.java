package com.drarenor.app.schedule;

import java.util.Properties;

/**
 * The platform's Quartz settings: a JDBC job store on the data source "quartzDataSource" (tables
 * prefixed QRTZ_, see the shipped SQL), the DW job store and delegate (batch replace, recurrence
 * rule triggers) and the DW job interrupt listener plug-in (max runtime, mail). A setting of the
 * same name in the application's configuration wins over these.
 */
public class DWQuartzProperties {

	private static final String DATA_SOURCE = "quartzDataSource";

	private DWQuartzProperties() {
	}

	/**
	 * Adds the platform's Quartz settings to the given properties, keeping the values already
	 * there (org.quartz.jobStore.dataSource names the data source, default quartzDataSource).
	 */
	public static Properties buildDWQuartzProperties(Properties properties) {
		// Each setDefault leaves a key alone when getProperty finds it, whether in the table or in
		// its defaults, so the caller's values always win.
		setDefault(properties, "org.quartz.scheduler.instanceName", "DWQuartzScheduler");
		// AUTO gives each node its own instance id, which a clustered job store needs to tell the
		// nodes apart.
		setDefault(properties, "org.quartz.scheduler.instanceId", "AUTO");
		setDefault(properties, "org.quartz.scheduler.skipUpdateCheck", "true");
		setDefault(properties, "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		setDefault(properties, "org.quartz.threadPool.threadCount", "10");
		setDefault(properties, "org.quartz.jobStore.class", "com.drarenor.app.schedule.quartz.jdbcjobstore.DWJobStore");
		setDefault(properties, "org.quartz.jobStore.driverDelegateClass", "com.drarenor.app.schedule.quartz.delegate.DWStdJDBCDelegate");
		setDefault(properties, "org.quartz.jobStore.dataSource", DATA_SOURCE);
		setDefault(properties, "org.quartz.jobStore.tablePrefix", "QRTZ_");
		// With false, job data may hold values that are not strings.
		setDefault(properties, "org.quartz.jobStore.useProperties", "false");
		setDefault(properties, "org.quartz.jobStore.isClustered", "true");
		// Both values are milliseconds. Each node checks in every 20 seconds, and a trigger more
		// than 60 seconds late counts as misfired.
		setDefault(properties, "org.quartz.jobStore.clusterCheckinInterval", "20000");
		setDefault(properties, "org.quartz.jobStore.misfireThreshold", "60000");
		// the pool settings of the job store's own data source (one of several in multi-data-source mode)
		String dataSource = properties.getProperty("org.quartz.jobStore.dataSource");
		setDefault(properties, "org.quartz.dataSource." + dataSource + ".provider", "hikaricp");
		setDefault(properties, "org.quartz.dataSource." + dataSource + ".maxConnections", "10");
		setDefault(properties, "org.quartz.plugin.dwJobInterruptListener.class",
				"com.drarenor.app.schedule.quartz.listener.DWJobInterruptListener");
		return properties;
	}

	private static void setDefault(Properties properties, String key, String value) {
		if (properties.getProperty(key) == null) {
			properties.setProperty(key, value);
		}
	}
}
