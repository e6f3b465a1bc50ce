package com.obnenia.component.documentid.api;

import java.util.Map;

/**
 * Gives the document-number component the profile (tenant, user) of the current request (bean
 * documentIdRequestContextProvider).
 */
public interface DocumentIdRequestContextProvider {

	Map<String, Object> getProfile();
}
