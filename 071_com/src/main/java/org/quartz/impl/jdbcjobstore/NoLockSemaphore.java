package org.quartz.impl.jdbcjobstore;

import java.sql.Connection;

/**
 * The job store's lock handler under leader election (org.quartz.jobStore.lockHandler.class): only
 * the elected leader's scheduler runs, so its job store takes no lock at all.
 */
public class NoLockSemaphore implements Semaphore {

	@Override
	public boolean obtainLock(Connection conn, String lockName) {
		// Always granted without touching the connection, so callers go on as if they held the
		// lock.
		return true;
	}

	@Override
	public void releaseLock(String lockName) {
	}

	@Override
	public boolean requiresConnection() {
		// No lock row is read, so no connection is needed.
		return false;
	}
}
