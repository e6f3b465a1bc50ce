/*
 * Declares the single weather lookup operation for the dashboard.
 */
package com.drarenor.app.dashboard.service;

import com.drarenor.app.service.DWService;

public interface IWeatherService extends DWService {
	Object get(Object params) throws Exception;
}
