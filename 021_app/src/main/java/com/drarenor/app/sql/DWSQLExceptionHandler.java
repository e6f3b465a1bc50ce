/*
 * Turns any persistence failure into a DWBusinessException. handle looks for an SQLException among
 * the first few causes. Without one, it wraps the source under the generic prefix; with one, it
 * normalizes the message and lets each registered translator with the same vendor code rewrite it.
 * Every path ends by throwing.
 */
package com.drarenor.app.sql;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWDao;

import java.sql.SQLException;
import java.util.List;

public class DWSQLExceptionHandler {
	
	//追朔 cause 鏈尋找 SQLException 的最大深度
	public static final int DEPTH_OF_CAUSE = 4;
	

	public static void handle(Exception source, Object data, DWDao dao) throws Exception {
		try {
			SQLException queryException = findSQLException(source);
			
			if(queryException == null) {
				handlePersistenceException(source);
			}
			else {
				handleQueryException( queryException, data, dao);
			}
		}
		catch(DWBusinessException resultException) {
			// Rethrown as is, so the translated result is not mistaken for a handling failure by
			// the catch below.
			throw resultException;
		}
		catch(Exception handleException){
			// A failure during translation, such as a marker missing from the message or an absent
			// metadata entry, is attached as suppressed, and the original exception is rethrown
			// instead.
			source.addSuppressed(handleException);
			throw source;
		}
	}
	
	/**
	 * 追朔錯誤來找到 SQLException
	 */
	public static SQLException findSQLException(Exception target) throws Exception {
		SQLException result = null;
		
		Throwable currentCause = (Throwable) target;
		// Checks the target and then at most three of its causes, four throwables in all, and
		// returns null if none of them is an SQLException.
		for(int i = 0;i < DEPTH_OF_CAUSE; i ++) {
			
			if(currentCause instanceof SQLException) {
				result =  (SQLException) currentCause;
				break;
			}
			
			currentCause = currentCause.getCause();
			
			if(currentCause == null)
				break;
		}
		return result;
	}
	
	public static void handlePersistenceException(Exception target) throws Exception {
		DWBusinessException persistentException = new DWBusinessException(BaseDaoException.formatPrefix,target);
		throw persistentException;
	}
	
	public static void handleQueryException(SQLException target, Object data, DWDao dao) throws Exception {
		
		int errorCode = target.getErrorCode();
		
		// CR and LF become spaces and tabs are dropped, so that markers split across lines still
		// match.
		String exceptionMessage = target.getMessage().replace("\r", " ").replace("\n", " ").replace("\t", "");
		
		List<IDaoException> daoExceptions = DaoExceptionFactory.getDaoExceptions();
		// Translators run in factory order, and a later match receives the message already
		// rewritten by an earlier one.
		for(IDaoException daoException : daoExceptions)
			if(errorCode == daoException.getErrorCode())
				exceptionMessage = daoException.handle(exceptionMessage, data, dao);
		
		DWBusinessException queryException = new DWBusinessException(exceptionMessage,target);
		throw queryException;
	}
}
