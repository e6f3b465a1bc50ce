package com.drarenor.app.data;

import com.drarenor.app.data.generator.IDWFieldValueGenerator;

import java.util.ArrayList;
import java.util.List;

public class DWDataSetInsertOption {
	
	/**
	 * Each option gets its own auto-increment setting; it is never null.
	 */
	private DWAutoIncrementOption autoIncrementOption = new DWAutoIncrementOption();

	/**
	 * Generators of field values applied to every row of the operation (never null; add to it).
	 */
	private List<DWFieldValueGeneratorSetting> fieldValueGeneratorSettings = new ArrayList<>();

	public DWAutoIncrementOption getAutoIncrementOption() {
		return autoIncrementOption;
	}

	public List<DWFieldValueGeneratorSetting> getFieldValueGeneratorSettings() {
		return fieldValueGeneratorSettings;
	}

	/**
	 * A field and the generator of its value.
	 */
	public static class DWFieldValueGeneratorSetting {
		private final String fieldName;
		private final IDWFieldValueGenerator generator;

		public DWFieldValueGeneratorSetting(String fieldName, IDWFieldValueGenerator generator) {
			this.fieldName = fieldName;
			this.generator = generator;
		}

		public String getFieldName() {
			return fieldName;
		}

		public IDWFieldValueGenerator getGenerator() {
			return generator;
		}
	}
}
