package com.drarenor.app.persistconn;

/**
 * Holds the queue client settings for the service client, and hands the retry setting to the
 * queue client provider.
 */
public class DWQueueConfiguration {

	/**
	 * Shared by all instances; if setProperties has not run, queueRetrySetting hands on the values
	 * of a default DWQueueProperties.
	 */
	private static DWQueueProperties properties = new DWQueueProperties();

	public static DWQueueProperties getProperties() {
		return properties;
	}

	public static void setProperties(DWQueueProperties properties) {
		DWQueueConfiguration.properties = properties;
	}

	/**
	 * <p>set the retry times and interval of the queue clients</p>
	 */
	public void queueRetrySetting() {
		// The values are taken when this runs, so settings replaced afterwards reach the provider
		// only on the next call.
		DWQueueClientProvider.setRetryTimes(properties.getRetryTimes());
		DWQueueClientProvider.setRetryIntervalSec(properties.getRetryIntervalSec());
	}
}
