package com.drarenor.app.sql.transaction.seata.plugins;

/**
 * The Seata notice plugin failed to store or send its global transactions.
 */
public class DWSeataPluginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DWSeataPluginException(String message) {
		// Unchecked, so it passes through callers without being declared.
		super(message);
	}
}
