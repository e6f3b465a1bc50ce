package com.drarenor.app.data.generator;

import java.sql.Date;

/**
 * Current date as a {@link Date}, for management fields mapped to "$date".
 */
public final class DWSQLDateValueGenerator {

	private DWSQLDateValueGenerator() {
	}

	public static Date generate() {
		// Takes a new millisecond reading on every call, so two fields filled in one save may
		// differ.
		return new Date(System.currentTimeMillis());
	}
}
