package com.drarenor.app.sql.transaction.seata.plugins;

/**
 * Settings of the Seata notice plugin (table dw_seata_notice, seata monitor calls).
 */
public final class DWSeataPluginConstants {

	/** notice_status of a row the seata monitor has been told about */
	public static final Integer NOTICE_STATUS_YES = 1;

	/** notice_status of a row still to be sent */
	public static final Integer NOTICE_STATUS_NO = 0;

	/** retries after a failed notice at startup */
	public static final int NOTICE_RETRY_TIMES = 3;

	/** milliseconds between two notice attempts */
	public static final long NOTICE_RETRY_INTERVAL = 3000L;

	/**
	 * Holds constants only; the private constructor keeps it from being instantiated.
	 */
	private DWSeataPluginConstants() {
	}
}
