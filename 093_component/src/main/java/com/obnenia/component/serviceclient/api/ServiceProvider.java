/*
 * Services are named by module, service and method. The map-parameter invoke returns a String, the
 * DWParameters form returns nothing and also takes a profile, and the same-app pair takes an
 * entity object and throws DWInvocationException.
 */
package com.obnenia.component.serviceclient.api;

import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.exceptions.DWInvocationException;

import java.util.Map;

/**
 * Finds and calls services of this container.
 */
public interface ServiceProvider {

	boolean isContain(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) throws Exception;

	String invoke(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) throws Exception;

	void invoke(String moduleName, String serviceName, String methodName, DWParameters parameters, Map<String, Object> profile) throws Exception;

	boolean isSameAppContain(String moduleName, String serviceName, String methodName, Object entity) throws DWInvocationException;

	Object invokeSameApp(String moduleName, String serviceName, String methodName, Object entity) throws DWInvocationException;
}
