/*
 * Keeps the answer body as a nested map that Gson writes under std_data, and reaches the execution
 * and parameter entries by key on each get or set. The srvcode is a transient field beside the
 * map, so neither Gson nor Java serialization writes it, and readers fall back to a default while
 * it is unset.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Answer of an EAI service in the EAI form {"std_data":{"execution":{"code","sql_code",
 * "description"},"parameter":{...}}}. The service code travels apart from the body, as the
 * digi-srvcode header.
 */
public class DWEAIResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("std_data")
	private Map<String, Object> stdData = new HashMap<>();

	private transient DigiSrvcode digiSrvcode;

	public DWEAIResult() {
		// Starts with empty codes and an empty parameter map, so subclasses that call this form,
		// such as the chain total result, can fill each part with the setters afterwards.
		this("", "", "", new HashMap<>());
	}

	public DWEAIResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		Map<String, Object> execution = new HashMap<>();
		execution.put("code", code);
		execution.put("sql_code", sql_code);
		execution.put("description", description);
		// The parameter map is stored as the same object, so later changes the caller makes to it
		// show in the answer.
		this.stdData.put("execution", execution);
		this.stdData.put("parameter", parameter);
	}

	public Map<String, Object> getStdData() {
		return stdData;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getExecution() {
		// The cast is unchecked: if the execution entry of std_data is replaced by a value of
		// another type, every code, sql_code and description accessor throws ClassCastException.
		return (Map<String, Object>) stdData.get("execution");
	}

	public String getCode() {
		return (String) getExecution().get("code");
	}

	public void setCode(String code) {
		getExecution().put("code", code);
	}

	public String getSqlCode() {
		return (String) getExecution().get("sql_code");
	}

	public void setSqlCode(String sqlCode) {
		getExecution().put("sql_code", sqlCode);
	}

	public String getDescription() {
		return (String) getExecution().get("description");
	}

	public void setDescription(String description) {
		getExecution().put("description", description);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getParameter() {
		return (Map<String, Object>) stdData.get("parameter");
	}

	/**
	 * Replaces the whole parameter entry, unlike getParameter, which hands back the stored map
	 * itself.
	 */
	public void setParameterUnderStd_data(Map<String, Object> parameter) {
		stdData.put("parameter", parameter);
	}

	public DigiSrvcode getDigiSrvcode() {
		return digiSrvcode;
	}

	public void setDigiSrvcode(DigiSrvcode digiSrvcode) {
		this.digiSrvcode = digiSrvcode;
	}

	public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultSrvcode) {
		// Example: with no srvcode set, a default of success gives success (000); once failure is
		// set, failure (999) is returned whatever the default.
		return digiSrvcode == null ? defaultSrvcode : digiSrvcode;
	}
}
