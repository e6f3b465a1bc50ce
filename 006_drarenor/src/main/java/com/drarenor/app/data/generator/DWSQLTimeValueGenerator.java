package com.drarenor.app.data.generator;

import java.sql.Time;

/**
 * Current time as a {@link Time}, for management fields mapped to "$time".
 */
public final class DWSQLTimeValueGenerator {

	private DWSQLTimeValueGenerator() {
	}

	public static Time generate() {
		// The full instant is kept, and java.sql.Time shows only its time-of-day part.
		return new Time(System.currentTimeMillis());
	}
}
