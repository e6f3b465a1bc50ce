package com.obnenia.component.schedule.api;

import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.iam.HttpResponseModel;

import java.util.List;
import java.util.Map;

/**
 * Runs a schedule's job: the DAP service method it names, in this program or over HTTP.
 */
public interface ScheduleServiceProvider {

	/**
	 * Calls module/service.method in this program's service container.
	 */
	DWJobResult invoke(String moduleName, String serviceName, String methodName, DWDefaultParameters parameters,
			Map<String, Object> profile) throws Exception;

	/**
	 * Calls module/service.method through this program's own restful service URL.
	 */
	HttpResponseModel innerInvoke(String moduleName, String serviceName, String methodName,
			Map<String, Object> parameters, Map<String, Object> profile) throws Exception;

	/**
	 * POSTs the body with the headers to the URL.
	 */
	HttpResponseModel outerInvoke(String requestBody, Map<String, String> header, String url) throws Exception;

	/**
	 * Reads the job result from a restful service answer ({"response": {...}}).
	 */
	DWJobResult getDwJobResult(HttpResponseModel responseModel) throws Exception;

	/**
	 * @return the services that can run as jobs (module/service, with an executeJob method)
	 */
	List<String> getAvailableJobList() throws Exception;
}
