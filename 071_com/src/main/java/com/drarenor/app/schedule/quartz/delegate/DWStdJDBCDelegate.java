package com.drarenor.app.schedule.quartz.delegate;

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
}
