/*
 * Template for turning a raw database error message into a readable one. handle stores the row
 * data, asks the subclass for a format string and then for its arguments, and fills the format
 * with them. The argument list is only ever appended to, so a second call on the same instance
 * would also carry the first call's arguments.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDaoException implements IDaoException {

	public static final String formatPrefix = "[资料处理异常]";
	
	public String tableName = "";
	
	public String exceptionMessageFormat = "";
	
	public List<String> exceptionMessageArgument = new ArrayList<>();
	
	public Object data;
	
	@Override
	public String handle(String message, Object data, DWDao dao) throws Exception {
		// Set before settingArgument runs, because a subclass may read the row data to report the
		// offending value.
		this.data = data;
		this.settingFormat(message, dao);
		this.settingArgument(message, dao);
		
		// Each %s slot needs an argument, and a missing one throws MissingFormatArgumentException;
		// extra arguments are ignored.
		return String.format(exceptionMessageFormat, exceptionMessageArgument.toArray(new String[exceptionMessageArgument.size()]));
	}

	public abstract void settingFormat(String message, DWDao dao) throws Exception;
	
	public abstract void settingArgument(String message, DWDao dao) throws Exception;
	
	protected DWRdbmsMetadata getMetadata(String tableName) {
		return DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
	}
}
