package com.obnenia.component.serviceclient.api;

/**
 * The tenant of the current request.
 */
public interface TenantProvider {

	/**
	 * The tenant id as text; profile lookups elsewhere also turn tenantId into a String.
	 */
	String getTenantId();
}
