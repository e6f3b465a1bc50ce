/*
 * Tests leader election in DWQuartz against a MariaDB database built fresh from the shipped Quartz
 * SQL script. The static setup creates the tables and one DWQuartz with leader election turned on.
 * The test writes the lock and scheduler-state rows of another node, calls electLeader() first
 * with a recent and then with a stale check-in, and reads the leader from QRTZ_LOCKS after each
 * call.
 */
package com.drarenor.app.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.schedule.DWQuartzProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Leader election over the Quartz tables (MariaDB database dap_sched_leader from the shipped SQL):
 * a node stays in standby while another leader checks in, and takes over once that leader's
 * check-in is older than 1.5 check-in intervals.
 */
class DWQuartzTest {

    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * The test inserts its rows under this scheduler name so that the election sees them.
     */
    static final String SCHED = "DWQuartzScheduler";
    static DWQuartz quartz;

    @BeforeAll
    static void tables() throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS dap_sched_leader");
            c.createStatement().execute("CREATE DATABASE dap_sched_leader");
            c.setCatalog("dap_sched_leader");
            ScriptUtils.executeSqlScript(c, new EncodedResource(new ClassPathResource("sql/dw_schedule_quartz.sql")), false, false,
                    new String[] {"--", "#"}, ";", "/*", "*/");
        }
        Properties properties = new Properties();
        properties.setProperty("org.quartz.dataSource.quartzDataSource.driver", "org.mariadb.jdbc.Driver");
        properties.setProperty("org.quartz.dataSource.quartzDataSource.URL", DB + "dap_sched_leader");
        properties.setProperty("org.quartz.dataSource.quartzDataSource.user", "root");
        properties.setProperty("org.quartz.dataSource.quartzDataSource.password", "");
        properties.setProperty("org.quartz.jobStore.lockHandler.class", "org.quartz.impl.jdbcjobstore.NoLockSemaphore");
        properties.setProperty("leaderElectionScheduleEnabled", "true");
        quartz = new DWQuartz(DWQuartzProperties.buildDWQuartzProperties(properties));
    }

    @AfterAll
    static void stop() throws Exception {
        quartz.shutdown();
    }

    static void sql(String statement, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "dap_sched_leader", "root", "");
             PreparedStatement update = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                update.setObject(i + 1, params[i]);
            }
            update.executeUpdate();
        }
    }

    static String leader() throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "dap_sched_leader", "root", "");
             ResultSet row = c.createStatement().executeQuery("SELECT LOCK_NAME FROM QRTZ_LOCKS WHERE LOCK_NAME NOT IN ('STATE_ACCESS', 'TRIGGER_ACCESS', 'LEADER_ELECTION')")) {
            return row.next() ? row.getString(1) : null;
        }
    }

    @Test
    void standsByWhileTheLeaderChecksInAndTakesOverWhenItStops() throws Exception {
        assertTrue(quartz.isLeaderElectionScheduleEnabled());
        sql("INSERT INTO QRTZ_LOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, 'other-node')", SCHED);
        // The other node checked in just now with a 20000 ms interval, so it counts as alive.
        sql("INSERT INTO QRTZ_SCHEDULER_STATE (SCHED_NAME, INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL) VALUES (?, 'other-node', ?, 20000)",
                SCHED, System.currentTimeMillis());

        quartz.standby();
        quartz.electLeader();
        // This node stays in standby: its scheduler is not started and the other node remains
        // leader.
        assertFalse(quartz.getScheduler().isStarted());
        assertEquals("other-node", leader());

        // 31000 ms is more than 1.5 × 20000 = 30000 ms, so the next election treats the other node
        // as gone.
        sql("UPDATE QRTZ_SCHEDULER_STATE SET LAST_CHECKIN_TIME = ? WHERE INSTANCE_NAME = 'other-node'", System.currentTimeMillis() - 31000);
        quartz.electLeader();
        assertTrue(quartz.getScheduler().isStarted());
        // The leader row must now carry this scheduler's instance id; since leader() returns the
        // first row, this also shows that the other-node row was replaced.
        assertEquals(quartz.getScheduler().getSchedulerInstanceId(), leader());
    }
}
