/*
 * Declares access to a request's token and to its headers as a string-keyed map.
 */
package com.drarenor.app.adapter;

import java.util.Map;

public interface RequestAdapter {
	public String getToken();
	
	public Map<String, Object> getRequestHeader();
}
