/*
 * Serializable holder for a periodic schedule's start and end times of day, each split into hour,
 * minute and second, plus its repeat step. Every part is a String with a plain getter and setter.
 * Nothing here parses the parts or checks their range, so values like "08" or "abc" are stored
 * just as given.
 */
package com.drarenor.app.schedule.entity;

import java.io.Serializable;

/**
 * A time range of a periodic schedule and its step: from start to end, every continueTime
 * minutes (continueType "1") or hours (continueType "2").
 */
public class InternalTime implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Start and end are kept as separate parts; nothing here checks that the start comes before
	 * the end.
	 */
	private String startHour;

	private String startMinute;

	private String startSecond;

	private String endHour;

	private String endMinute;

	private String endSecond;

	/**
	 * Read together with continueType: "15" with type "1" means every 15 minutes, and with type
	 * "2" every 15 hours.
	 */
	private String continueTime;

	private String continueType;

	public String getStartHour() {
		return startHour;
	}

	public void setStartHour(String startHour) {
		this.startHour = startHour;
	}

	public String getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(String startMinute) {
		this.startMinute = startMinute;
	}

	public String getStartSecond() {
		return startSecond;
	}

	public void setStartSecond(String startSecond) {
		this.startSecond = startSecond;
	}

	public String getEndHour() {
		return endHour;
	}

	public void setEndHour(String endHour) {
		this.endHour = endHour;
	}

	public String getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(String endMinute) {
		this.endMinute = endMinute;
	}

	public String getEndSecond() {
		return endSecond;
	}

	public void setEndSecond(String endSecond) {
		this.endSecond = endSecond;
	}

	public String getContinueTime() {
		return continueTime;
	}

	public void setContinueTime(String continueTime) {
		this.continueTime = continueTime;
	}

	public String getContinueType() {
		return continueType;
	}

	public void setContinueType(String continueType) {
		this.continueType = continueType;
	}
}
