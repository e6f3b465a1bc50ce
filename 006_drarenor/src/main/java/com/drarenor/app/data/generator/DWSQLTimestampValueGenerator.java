package com.drarenor.app.data.generator;

import java.sql.Timestamp;

/**
 * Current timestamp as a {@link Timestamp}, for management fields mapped to "$timestamp".
 */
public final class DWSQLTimestampValueGenerator {

	private DWSQLTimestampValueGenerator() {
	}

	public static Timestamp generate() {
		// Millisecond precision, so the nanos below the millisecond are always zero.
		return new Timestamp(System.currentTimeMillis());
	}
}
