package com.obnenia.component.documentid.api;

/**
 * Gives the document-number component the application's settings (bean
 * documentIdConfigProviderProvider).
 */
public interface DocumentIdConfigProvider {

	String getAppId();
}
