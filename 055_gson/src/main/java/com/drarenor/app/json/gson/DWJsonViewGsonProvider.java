package com.drarenor.app.json.gson;

/**
 * JSON of the results that the gateway answers with, written by the framework's Gson.
 */
public final class DWJsonViewGsonProvider {

	private DWJsonViewGsonProvider() {
	}

	public static String toJson(Object result) {
		// Delegates to DWGsonProvider's Gson, so its settings apply here as well.
		return DWGsonProvider.getGson().toJson(result);
	}
}
