package com.drarenor.app.schedule.quartz.delegate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * Must be set as the JDBC job store delegate for recurrence rule triggers to be stored and
 * reloaded.
 */
public class DWStdJDBCDelegate extends StdJDBCDelegate {

	/**
     * Adds the default Quartz trigger delegates plus the recurrence rule delegate.
     */
    @Override
    protected void addDefaultTriggerPersistenceDelegates() {
    	super.addDefaultTriggerPersistenceDelegates();
    	addTriggerPersistenceDelegate(new RecurrenceRulePersistenceDelegate());
    }

    /**
     * The job store's misfire query goes through hasDWMisfiredTriggersInState, which a DW delegate
     * may replace (DWDBHighLoadStdJDBCDelegate).
     */
    @Override
    public boolean hasMisfiredTriggersInState(Connection conn, String state1, long ts, int count,
                                              List<TriggerKey> resultList) throws SQLException {
        return hasDWMisfiredTriggersInState(conn, state1, ts, count, resultList);
    }

    public boolean hasDWMisfiredTriggersInState(Connection conn, String state1, long ts, int count,
                                                List<TriggerKey> resultList) throws SQLException {
        return super.hasMisfiredTriggersInState(conn, state1, ts, count, resultList);
    }
}
