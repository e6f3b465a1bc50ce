/*
 * Builds the list of error translators that DWSQLExceptionHandler checks, in the order they are
 * tried.
 */
package com.drarenor.app.sql;

import java.util.ArrayList;
import java.util.List;

public class DaoExceptionFactory {

	public static List<IDaoException> getDaoExceptions() {
		// Each call returns a new list of new instances, because each translator collects
		// arguments in its own fields and never clears them.
		List<IDaoException> result = new ArrayList<>();
		
		//ColumnValueIsNullException
		result.add(new ColumnValueIsNullException());
		
		//DataDuplicateException
		result.add(new DataDuplicateException());
		
		//DataTooLongForColumnException
		result.add(new DataTooLongForColumnException());
		
		//ColumnValueTypeNotMatchException
		result.add(new ColumnValueTypeNotMatchException());
		
		//TableNoExistException
		result.add(new TableNoExistException());
		
		//UnknownColumnException
		result.add(new UnknownColumnException());

		//ColumnValueOutOfRangeException
		result.add(new ColumnValueOutOfRangeException());
		
		return result;
	}
	
}
