package com.drarenor.app.schedule.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Time helpers of the scheduler.
 */
public class DWScheduleTimeUtils {

	private DWScheduleTimeUtils() {
	}

	/**
	 * @return today at 00:00:00.000, local time
	 */
	public static Date getToday() {
		// Uses the default time zone, so midnight follows the server's zone.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
