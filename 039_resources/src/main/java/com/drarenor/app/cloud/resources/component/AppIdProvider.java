/*
 * Declares a single accessor through which implementers supply an application id.
 */
package com.drarenor.app.cloud.resources.component;

public interface AppIdProvider {
	String getAppId();
}
