package com.obnenia.component.schedule.api;

import java.util.Map;

/**
 * The request context (of the calling thread) that the scheduler reads and sets.
 */
public interface ScheduleRequestContextProvider {

	Map<String, Object> getProfile();

	void setProfile(Map<String, Object> profile);

	String getRequestBody();

	/**
	 * The tenant id of the calling thread, as text, or null when there is none.
	 */
	String getTenantId();

	/**
	 * The name of the data source the current call works on.
	 */
	String getDataSource();

	void setDataSource(String dataSource);

	/**
	 * Adds the headers that let a call reach another node's services as this application.
	 */
	void addInnerToken(Map<String, String> header, Map<String, Object> profile);

	/**
	 * Clears this thread's service chain context so a reused job thread carries no earlier call's
	 * trace.
	 */
	void removeServiceChainContext();

	void setServiceChainContextNull();
}
