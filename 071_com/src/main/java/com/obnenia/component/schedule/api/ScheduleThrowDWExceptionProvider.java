package com.obnenia.component.schedule.api;

/**
 * Throws the program's coded exception for a schedule error code (e.g. 15001: schedule not
 * found); never returns normally.
 */
public interface ScheduleThrowDWExceptionProvider {

	void exec(String code, Object... args) throws Exception;

	/**
	 * The same, with the given cause kept on the thrown exception.
	 */
	void exec(Throwable cause, String code, Object... args) throws Exception;
}
