package com.drarenor.app.data.generator;

/**
 * Unique, increasing long ids (snowflake layout): milliseconds since 2020-01-01 in the high bits,
 * then a 10-bit worker id (system property "snowflake.workerId", default 0) and a 12-bit sequence
 * within the millisecond.
 */
public final class SnowFlakeUtil {

	private static final long EPOCH = 1577836800000L;
	private static final int WORKER_BITS = 10;
	private static final int SEQUENCE_BITS = 12;
	/**
	 * 4095 is the largest sequence allowed within one millisecond.
	 */
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

	/**
	 * Built when the class loads, so a worker id outside 0 to 1023 makes class initialization
	 * fail.
	 */
	private static final SnowFlakeUtil INSTANCE = new SnowFlakeUtil(Long.getLong("snowflake.workerId", 0L));

	private final long workerId;
	private long lastTimestamp = -1L;
	private long sequence = 0L;

	private SnowFlakeUtil(long workerId) {
		if (workerId < 0 || workerId >= (1L << WORKER_BITS)) {
			throw new IllegalArgumentException("snowflake.workerId must be 0 to " + ((1L << WORKER_BITS) - 1));
		}
		this.workerId = workerId;
	}

	public static SnowFlakeUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized because lastTimestamp and sequence must change together; otherwise two threads
	 * could get the same id.
	 */
	public synchronized long nextId() {
		long timestamp = System.currentTimeMillis();
		// the clock went back, or the sequence of this millisecond is used up: wait for a later one
		while (timestamp < this.lastTimestamp
				|| (timestamp == this.lastTimestamp && this.sequence == SEQUENCE_MASK)) {
			timestamp = System.currentTimeMillis();
		}
		// A new millisecond restarts the sequence at 0.
		this.sequence = timestamp == this.lastTimestamp ? this.sequence + 1 : 0L;
		this.lastTimestamp = timestamp;
		// Example: 1000 ms after EPOCH, worker 3 and sequence 5 give 1000 << 22 | 3 << 12 | 5 =
		// 4194316293.
		return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (this.workerId << SEQUENCE_BITS) | this.sequence;
	}
}
