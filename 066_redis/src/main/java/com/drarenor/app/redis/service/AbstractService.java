/*
 * Gives subclasses one helper that logs an exception with its stack trace, under a logger named
 * after the runtime subclass.
 */
package com.drarenor.app.redis.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractService {

	private Log log = LogFactory.getLog(getClass());

	protected void logException(Exception e) {
		log.error(e.getMessage(), e);
	}
}
