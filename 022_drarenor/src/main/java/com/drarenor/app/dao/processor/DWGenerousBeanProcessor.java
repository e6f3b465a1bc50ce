package com.drarenor.app.dao.processor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.GenerousBeanProcessor;

/**
 * Maps columns to bean properties, matching user_name to userName; values are converted as by
 * {@link DWBeanProcessor}.
 */
public class DWGenerousBeanProcessor extends GenerousBeanProcessor {

	@Override
	protected Object processColumn(ResultSet rs, int index, Class<?> propType) throws SQLException {
		// Same conversion as DWBeanProcessor, so both processors give beans the same property
		// types.
		return DWBeanProcessor.convert(rs, index, propType, super.processColumn(rs, index, propType));
	}
}
