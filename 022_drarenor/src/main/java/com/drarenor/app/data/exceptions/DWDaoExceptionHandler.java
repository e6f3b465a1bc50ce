package com.drarenor.app.data.exceptions;

import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.sql.DaoExceptionFactory;
import com.drarenor.app.sql.IDaoException;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns a database error into one whose message is the friendly business text of the matching
 * {@link IDaoException} handler (duplicate key, value too long, unknown column ...). Errors that
 * no handler knows, or that a handler cannot explain, come back unchanged.
 */
public final class DWDaoExceptionHandler {

	private static final Log log = LogFactory.getLog(DWDaoExceptionHandler.class);

	private DWDaoExceptionHandler() {
	}

	public static SQLException handle(DWDaoProperties properties, SQLException source) {
		if (source == null || source.getMessage() == null) {
			return source;
		}
		// CR and LF become spaces and tabs are dropped, so handlers match the message as a single
		// line.
		String message = source.getMessage().replace("\r", " ").replace("\n", " ").replace("\t", "");
		String handled = null;
		// Every handler is tried, not just the first match.
		for (IDaoException daoException : DaoExceptionFactory.getDaoExceptions()) {
			try {
				// Only handlers with the same vendor error code are asked. A later matching
				// handler overwrites an earlier result, including with null.
				if (source.getErrorCode() == daoException.getErrorCode()) {
					handled = daoException.handle(message, null, null);
				}
			} catch (Exception e) {
				// the handler could not read the table or its metadata from the message
				log.debug("[DWDaoExceptionHandler] " + e.getMessage());
			}
		}
		if (handled == null) {
			return source;
		}
		// Keeps SQLState and error code and chains the original as cause, so callers can still
		// branch on them.
		return new SQLException(handled, source.getSQLState(), source.getErrorCode(), source);
	}
}
