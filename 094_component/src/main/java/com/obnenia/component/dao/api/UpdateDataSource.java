package com.obnenia.component.dao.api;

import org.springframework.http.ResponseEntity;

/**
 * Reloads the tenant data sources of an application on request.
 */
public interface UpdateDataSource {

	/**
	 * Answers a ResponseEntity, so a web handler can return it as it is.
	 */
	ResponseEntity<Object> execute(String appId) throws Exception;
}
