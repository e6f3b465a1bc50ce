/*
 * Describes one relational column by storing each property as a keyed attribute on the inherited
 * field, not in Java fields. Every shorter constructor forwards to the eight-argument one, filling
 * in 0 for size and scale and false for nullable, primary key and version control. That
 * constructor always adds six valued attributes, so the typed getters can read them back and unbox
 * them. Version control and auto increment are marker attributes with no value, which
 * DWRdbmsMetadata detects with hasAttribute.
 */
package com.drarenor.app.metadata.rdbms;

import com.drarenor.app.metadata.DWField;
import com.drarenor.app.metadata.DWNamedAttribute;
import com.drarenor.app.metadata.DWValueAttribute;

public class DWRdbmsField extends DWField {
	public DWRdbmsField() {
	}

	/**
	 * Example: new DWRdbmsField("id", "int", null) ends up with size 0, scale 0, nullable false
	 * and primary key false.
	 */
	public DWRdbmsField(String name, String valueType, String defaultValue) {
		this(name, valueType, 0, 0, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, int size, int scale, String defaultValue) {
		this(name, valueType, size, scale, false, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, boolean nullable, String defaultValue) {
		this(name, valueType, 0, 0, nullable, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, boolean nullable, boolean primaryKey, String defaultValue) {
		this(name, valueType, 0, 0, nullable, primaryKey, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, int size, int scale, boolean nullable, String defaultValue) {
		this(name, valueType, size, scale, nullable, false, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, int size, int scale, boolean nullable, boolean primaryKey,
			String defaultValue) {
		this(name, valueType, size, scale, nullable, primaryKey, false, defaultValue);
	}

	public DWRdbmsField(String name, String valueType, int size, int scale, boolean nullable, boolean primaryKey,
			boolean versionControll, String defaultValue) {
		super(name);
		addAttribute(DWValueAttribute.create(valueType, DWRdbmsAttributes.RDBMS_VALUE_TYPE));
		addAttribute(DWValueAttribute.create(size, DWRdbmsAttributes.RDBMS_SIZE));
		addAttribute(DWValueAttribute.create(scale, DWRdbmsAttributes.RDBMS_SCALE));
		addAttribute(DWValueAttribute.create(nullable, DWRdbmsAttributes.RDBMS_NULLABLE));
		addAttribute(DWValueAttribute.create(primaryKey, DWRdbmsAttributes.RDBMS_PRIMARY_KEY));
		addAttribute(DWValueAttribute.create(defaultValue, DWRdbmsAttributes.RDBMS_DEFAULT_VALUE));

		// Only a true flag adds the marker, because the presence of the attribute is what counts;
		// a false flag adds nothing.
		if (versionControll) {
			setVersionControl();
		}
	}

	public String getValueType() {
		DWValueAttribute<String> valueTypeAttr = getAttribute(DWRdbmsAttributes.RDBMS_VALUE_TYPE);
		return valueTypeAttr.getValue();
	}

	/**
	 * The value was stored as an Integer through autoboxing in the constructor and is unboxed
	 * here.
	 */
	public int getSize() {
		DWValueAttribute<Integer> sizeAttr = getAttribute(DWRdbmsAttributes.RDBMS_SIZE);
		return sizeAttr.getValue();
	}

	public int getScale() {
		DWValueAttribute<Integer> scaleAttr = getAttribute(DWRdbmsAttributes.RDBMS_SCALE);
		return scaleAttr.getValue();
	}

	public boolean isNullable() {
		DWValueAttribute<Boolean> nullableAttr = getAttribute(DWRdbmsAttributes.RDBMS_NULLABLE);
		return nullableAttr.getValue();
	}

	public boolean isPrimaryKey() {
		DWValueAttribute<Boolean> primaryKeyAttr = getAttribute(DWRdbmsAttributes.RDBMS_PRIMARY_KEY);
		return primaryKeyAttr.getValue();
	}

	public String getDefaultValue() {
		DWValueAttribute<String> valueTypeAttr = getAttribute(DWRdbmsAttributes.RDBMS_DEFAULT_VALUE);
		return valueTypeAttr.getValue();
	}

	/**
	 * If more than one field of a table carries this marker, DWRdbmsMetadata.getVersionControl
	 * throws.
	 */
	public void setVersionControl() {
		addAttribute(new DWNamedAttribute(DWRdbmsAttributes.RDBMS_VERSION_CONTROL));
	}

	public void setAutoIncrement() {
		addAttribute(new DWNamedAttribute(DWRdbmsAttributes.RDBMS_AUTO_INCREMENT));
	}

	public boolean isNumericType() {
		return DWRdbmsFieldValueType.isNumericType(this);
	}
}
