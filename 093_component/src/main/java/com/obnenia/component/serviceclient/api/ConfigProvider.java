package com.obnenia.component.serviceclient.api;

/**
 * The settings the service client reads.
 */
public interface ConfigProvider {

	String getIamApSecret(String defaultValue);

	String getIamApToken();

	String getLmcUrl();
}
