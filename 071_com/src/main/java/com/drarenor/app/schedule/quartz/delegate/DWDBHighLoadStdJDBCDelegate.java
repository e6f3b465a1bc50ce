/*
 * Overrides the misfire scan with a single SQL query that joins the Quartz triggers table to
 * DW_SCHEDULE_TIME on the trigger group. A trigger counts as misfired when it is in the given
 * state, does not ignore misfires, and its next fire time is older than ts minus its
 * retry_after_misfire_sec grace period.
 */
package com.drarenor.app.schedule.quartz.delegate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.quartz.TriggerKey;

public class DWDBHighLoadStdJDBCDelegate extends DWStdJDBCDelegate {
    /**
     * rtp fills {0} with the table prefix and {1} with the scheduler name. For example, ts 100000
     * with retry 30 matches next fire times below 70000; no joined row or a null column means no
     * grace.
     */
    private static final String SELECT_HAS_DWMISFIRED_TRIGGERS_IN_STATE_EX = "SELECT TRIGGER_NAME, TRIGGER_GROUP, NEXT_FIRE_TIME "
            + "FROM {0}TRIGGERS LEFT JOIN DW_SCHEDULE_TIME ON trigger_group=schedule_id  "
            + "WHERE SCHED_NAME = {1} AND NOT (MISFIRE_INSTR = -1) AND TRIGGER_STATE = ?  "
            + "AND NEXT_FIRE_TIME < ? - Coalesce(retry_after_misfire_sec, 0) * 1000 LIMIT ?";


    @Override
    public boolean hasDWMisfiredTriggersInState(Connection conn, String state1, long ts, int count,
                                                List<TriggerKey> resultList) throws SQLException {
        PreparedStatement quartzPreparedStatement = null;
        ResultSet quartzResultSet = null;

        PreparedStatement dwPreparedStatement = null;
        ResultSet dwResultSet = null;
        try {

            quartzPreparedStatement = conn
                    .prepareStatement(rtp(SELECT_HAS_DWMISFIRED_TRIGGERS_IN_STATE_EX));

            quartzPreparedStatement.setString(1, state1);
            quartzPreparedStatement.setLong(2, ts);
            quartzPreparedStatement.setInt(3, count);
            quartzResultSet = quartzPreparedStatement.executeQuery();
            while (quartzResultSet.next()) {
                String triggerName = quartzResultSet
                        .getString(COL_TRIGGER_NAME);
                String groupName = quartzResultSet
                        .getString(COL_TRIGGER_GROUP);

                resultList.add(TriggerKey.triggerKey(triggerName, groupName));

            }
            // Keys are appended to the caller's list, whose earlier entries also count. A true
            // result means the limit was reached, so more misfires may remain.
            boolean hasReachedLimit = (resultList.size() >= count);
            return (hasReachedLimit);
        } finally {
            // These closes run even when prepareStatement failed, because the helpers skip null
            // handles.
            closeResultSet(quartzResultSet);
            closeStatement(quartzPreparedStatement);
            closeResultSet(dwResultSet);
            closeStatement(dwPreparedStatement);
        }
    }
}
