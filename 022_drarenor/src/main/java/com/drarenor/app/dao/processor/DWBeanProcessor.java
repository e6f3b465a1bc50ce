package com.drarenor.app.dao.processor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.BeanProcessor;

/**
 * Maps columns to bean properties of the same name; a value that dbutils does not convert itself
 * (e.g. a DATETIME to LocalDateTime, a BIGINT to Long) is converted by the JDBC driver.
 */
public class DWBeanProcessor extends BeanProcessor {

	@Override
	protected Object processColumn(ResultSet rs, int index, Class<?> propType) throws SQLException {
		return convert(rs, index, propType, super.processColumn(rs, index, propType));
	}

	static Object convert(ResultSet rs, int index, Class<?> propType, Object value) throws SQLException {
		// Null and primitive values are passed through unchanged, as is a value already of the
		// property type.
		if (value == null || propType.isPrimitive() || propType.isInstance(value)) {
			return value;
		}
		// Reads the column again through the driver; a type the driver cannot convert to raises
		// SQLException.
		return rs.getObject(index, propType);
	}
}
