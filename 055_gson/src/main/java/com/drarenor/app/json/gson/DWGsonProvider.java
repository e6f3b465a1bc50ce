/*
 * Builds Gson instances from static settings: adapters kept in two paired lists, a date pattern,
 * and an optional number strategy. Each getGson call creates a new Gson from the current settings,
 * so later changes affect only Gson objects built afterwards.
 */
package com.drarenor.app.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;

import java.util.ArrayList;
import java.util.List;

public final class DWGsonProvider {
	// registered types and their adapters, kept in matching order
	private static List<Class<?>> typeList = new ArrayList<>();
	private static List<Object> adapterList = new ArrayList<>();

	public static void registerTypeAdapter(Class<?> type, Object adpater){
		typeList.add(type);
		adapterList.add(adpater);
	}

	/**
	 * Compares exact runtime classes, so an adapter whose class is a subclass of adapterClazz does
	 * not match.
	 */
	public static boolean hasAdapterInstance(Class<?> adapterClazz){
		return adapterList.stream().anyMatch(adapter -> adapter.getClass().equals(adapterClazz));
	}
	
	private static String datePattern = "yyyy/MM/dd HH:mm:ss";
	// how JSON numbers read into Object become Java numbers (DWNumberProcessor); Gson's own when null
	private static ToNumberStrategy objectToNumberStrategy;
	public static void setObjectToNumberStrategy(ToNumberStrategy strategy) {
		objectToNumberStrategy = strategy;
	}

	public static void setDateFormat(String pattern) {
		datePattern = pattern;
	}
	
	public static Gson getGson(){
		// serializeNulls writes null fields as JSON null instead of leaving them out.
		GsonBuilder builder = new GsonBuilder().serializeNulls();
		builder.setDateFormat(datePattern);
		if (objectToNumberStrategy != null) {
			builder.setObjectToNumberStrategy(objectToNumberStrategy);
		}
		// Index i pairs each type with the adapter added alongside it.
		for (int i = 0; i < typeList.size(); i++) {
			builder.registerTypeAdapter(typeList.get(i),adapterList.get(i));
		}
		Gson gson = builder.create();
		return gson;
	}
}
