package com.obnenia.component.serviceclient.api;

import java.util.Map;

/**
 * The headers of the current request.
 */
public interface RequestHeaderProvider {

	/**
	 * Header names may arrive in any case; DapEaiRequestContextProvider matches them without
	 * regard to case.
	 */
	Map<String, Object> get();
}
