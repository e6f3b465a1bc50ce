/*
 * Declares one access point that returns the request, profile, config and resource bundle
 * adapters.
 */
package com.drarenor.app.adapter;

public interface AdapterManager {
	public RequestAdapter getRequestAdapter();
	
	public ProfileAdapter getProfileAdapter();
	
	public ConfigAdapter getConfigAdapter();
	
	public ResourceBundleAdapter getResourceBundleAdapter();
}
