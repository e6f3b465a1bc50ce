package com.drarenor.app.schedule.entity;

import java.io.Serializable;

/**
 * The one time of day ("hour,minute,second") of a periodic schedule; each part is a cron field.
 */
public class SingleTime implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The parts are strings, not numbers, so each can hold cron field text such as "*" or "0,30".
	 */
	private String hour;

	private String minute;

	private String second;

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
}
