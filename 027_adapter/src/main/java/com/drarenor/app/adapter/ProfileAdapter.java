/*
 * Declares access to a profile as a map from string keys to objects.
 */
package com.drarenor.app.adapter;

import java.util.Map;

public interface ProfileAdapter {
	public Map<String, Object> getProfile();
}
