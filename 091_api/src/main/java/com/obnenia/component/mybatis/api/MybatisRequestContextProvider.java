package com.obnenia.component.mybatis.api;

import java.util.Map;

/**
 * Gives the MyBatis component the profile (tenant, user) of the current request.
 */
public interface MybatisRequestContextProvider {

	/**
	 * Returns the profile map of the request current at the time of the call.
	 */
	Map<String, Object> getProfile();
}
