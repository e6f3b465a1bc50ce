/*
 * Contract for an error translator: the vendor code it answers to, and how it rewrites the
 * message.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;

public interface IDaoException {

	public int getErrorCode() throws Exception;
	
	public String handle(String message, Object data, DWDao dao) throws Exception;
	
}
