/*
 * Reads and writes error details stored under the "execution" map inside the parent's standard
 * data from getStdData. Getters fall back to an empty string, empty list or empty map when a key
 * is absent, and setters overwrite the entry. Every accessor casts the "execution" entry to a map
 * and calls it directly, so the parent must have placed a map under that key; if it is absent, a
 * NullPointerException follows.
 */
package com.drarenor.app.service;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWEAIErrorResult extends DWEAIResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Delegates with empty code, sql code and description and a fresh mutable map, so later
	 * setters have somewhere to write.
	 */
	public DWEAIErrorResult() {
		this("","","", new HashMap<>());
	}

	public DWEAIErrorResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}

	/**
	 * A key that is present but holds null is not replaced by the default, so String.valueOf
	 * returns the text "null" in that case.
	 */
	public String getMessage() {
		return String.valueOf(
				((Map<String, Object>)super.getStdData().get("execution")
				).getOrDefault("message", ""));
	}

	public void setMessage(String message) {
		((Map<String, Object>)super.getStdData().get("execution")).put("message", message);
	}

	public void setErrorList(List<Object> errorList) {
		((Map<String, Object>)super.getStdData().get("execution")).put("error_list", errorList);
	}

	/**
	 * The stored value is cast unchecked, so a non-list under "error_list" only fails where the
	 * caller uses it as a list.
	 */
	public List<Object> getErrorList() {
		Object value = ((Map<String, Object>)super.getStdData().get("execution")
				).getOrDefault("error_list", Collections.emptyList());

		return (List<Object>)value;
	}

	public void setErrorInstructors(Map<String, Object> errorInstructors) {
		((Map<String, Object>)super.getStdData().get("execution")).put("error_instructors", errorInstructors);
	}

	public Map<String, Object> getErrorInstructors() {
		Object value = ((Map<String, Object>)super.getStdData().get("execution")
				).getOrDefault("error_instructors", Collections.emptyMap());
		return (Map<String, Object>)value;
	}

	public String getStacktrace() {
		return String.valueOf(((Map<String, Object>)super.getStdData().get("execution")).getOrDefault("stacktrace", ""));
	}

	public void setStacktrace(String stacktrace) {
		((Map<String, Object>)super.getStdData().get("execution")).put("stacktrace", stacktrace);
	}
}
