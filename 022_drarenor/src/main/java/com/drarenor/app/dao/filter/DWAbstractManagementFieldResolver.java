/*
 * Builds two ordered maps from database field name to mapping key out of the insert and update
 * mapping settings in the default DAO properties, and parses them once in the constructor. The
 * field lists are the map keys in setting order. Value lists are built by walking the same keys
 * and asking the subclass's two-argument getFieldValue for each field with its mapping key, so
 * names and values line up by position.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.properties.DWDaoProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DWAbstractManagementFieldResolver implements IDWManagementFieldResolver {

	/**
	 * LinkedHashMap keeps the order in which entries appear in the setting, which getInsertFields
	 * and getInsertFieldValues both rely on to stay aligned.
	 */
	private Map<String, String> insertMappings = new LinkedHashMap<>();
	private Map<String, String> updateMappings = new LinkedHashMap<>();

	DWAbstractManagementFieldResolver() {
		String rawInsertMappings = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().getMgmtFieldInsertMappings();
		String rawUpdateMappings = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().getMgmtFieldUpdateMappings();

		initMappins(rawInsertMappings, insertMappings);
		initMappins(rawUpdateMappings, updateMappings);
	}

	/**
	 * A null setting leaves the map empty. Entries are split on commas and only checked for
	 * blankness, not trimmed, so "a:b, c" stores "a"→"b" and " c"→" c". A repeated field name
	 * overwrites the earlier mapping key but keeps its first position.
	 */
	private void initMappins(String mappingsSetting, Map<String, String> targetMappings) {
		if (mappingsSetting != null) {
			String[] parts = mappingsSetting.split(",");

			for (String part : parts) {
				if (part.trim().length() == 0) {
					continue;
				}

				String dbFieldName;
				String mappingKeyForValue;
				// Only the first colon splits, so "a:b:c" maps "a" to "b:c"; without a colon the
				// name is its own key.
				int tempIndex = part.indexOf(":");
				if (tempIndex == -1) {
					dbFieldName = part;
					mappingKeyForValue = part;
				} else {
					dbFieldName = part.substring(0, tempIndex);
					mappingKeyForValue = part.substring(tempIndex + 1);
				}
				targetMappings.put(dbFieldName, mappingKeyForValue);
			}
		}
	}

	@Override
	public String[] getInsertFields() {
		Set<String> keys = insertMappings.keySet();
		String[] array = keys.toArray(new String[keys.size()]);
		return array;
	}

	@Override
	public String[] getUpdateFields() {
		Set<String> keys = updateMappings.keySet();
		String[] array = keys.toArray(new String[keys.size()]);
		return array;
	}

	@Override
	public Object getFieldValue(String fieldName) {
		// A field present in both maps uses its insert mapping key. A field in neither map reaches
		// the subclass with a null mapping key.
		String mappingKey = insertMappings.get(fieldName);
		if (mappingKey == null) {
			mappingKey = updateMappings.get(fieldName);
		}
		Object value = getFieldValue(fieldName, mappingKey);

		return value;
	}

	protected abstract Object getFieldValue(String fieldName, String mappingKey);

	@Override
	public List<Object> getInsertFieldValues() {
		List<Object> values = new ArrayList<>();
		for (String fieldName : insertMappings.keySet()) {
			values.add(getFieldValue(fieldName));
		}

		return values;
	}

	@Override
	public List<Object> getUpdateFieldValues() {
		List<Object> values = new ArrayList<>();
		for (String fieldName : updateMappings.keySet()) {
			values.add(getFieldValue(fieldName));
		}

		return values;
	}

	/**
	 * The getters hand out the maps themselves, and the setters replace them, so later field and
	 * value lists follow whatever map is installed.
	 */
	public Map<String, String> getInsertMappings() {
		return insertMappings;
	}

	public void setInsertMappings(Map<String, String> insertMappings) {
		this.insertMappings = insertMappings;
	}

	public Map<String, String> getUpdateMappings() {
		return updateMappings;
	}

	public void setUpdateMappings(Map<String, String> updateMappings) {
		this.updateMappings = updateMappings;
	}

}
