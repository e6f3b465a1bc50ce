/*
 * Holds one process-wide Quartz scheduler in static fields, built by startup (running) or by
 * standby (created but not firing), together with its instance id and configuration. electLeader
 * uses rows in the Quartz LOCKS and SCHEDULER_STATE tables to choose one instance per scheduler
 * name as leader. Only the leader records a check-in row and then calls startup, which runs at
 * most once. The properties given to the constructor feed all of these paths, and shutdown
 * releases the scheduler and, on workers, the Redis worker key.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.leaderelection.LeaderElectionQuartz;
import com.drarenor.app.schedule.quartz.listener.DWQuartzJobListener;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SchedulerException;
import org.quartz.impl.DWStdScheduler;
import org.quartz.impl.DWStdSchedulerFactory;
import org.quartz.utils.DBConnectionManager;

public class DWQuartz extends BaseQuartz implements LeaderElectionQuartz {
    public static final String BEAN_NAME = "DWQuartz";

    private static final String CLASS_TAG = "[DWSchedule.DWQuartz]";
    private static final Log log = LogFactory.getLog(DWQuartz.class);

    /**
     * Shared by every DWQuartz object. It is null until startup or standby assigns it, so
     * getScheduler and the BaseQuartz operations depend on one of them having run.
     */
    private static DWStdScheduler scheduler;
    
    @Override
    public DWStdScheduler getScheduler(){
        return scheduler;
    }

    private static DWQuartz instance = null;

    /**
     * The instance is looked up lazily from the Spring context. It stays null if no bean with this
     * name exists and setInstance was never called. The check is not synchronized.
     */
    public static DWQuartz getInstance() {
        if (instance == null) {
            if(SpringContextUtils.containsBean(BEAN_NAME)){
                instance = (DWQuartz)SpringContextUtils.getBean(BEAN_NAME);
            }
        }
        return instance;
    }

    public static void setInstance(DWQuartz instance) {
        DWQuartz.instance = instance;
    }

    /**
     * The id of the current scheduler. electLeader writes it as the leader's LOCK_NAME and as
     * INSTANCE_NAME in SCHEDULER_STATE.
     */
    private static String instanceId = null;
    private static Properties quartzProperties;

    /**
     * Stores the properties in a static field, so the most recently constructed object decides the
     * configuration for all of them.
     */
    public DWQuartz(Properties quartzProperties) throws Exception{
        DWQuartz.quartzProperties = quartzProperties;
    }

    /**
     * start_init makes startup a one-time action. standby_init only records that standby has
     * already run.
     */
    private static boolean start_init = false;
    private static boolean standby_init = false;

    @Override
    public synchronized void startup() throws Exception {
        startup(quartzProperties);
    }

    public synchronized void standby() throws Exception {
        standby(quartzProperties);
    }

    public void shutdown() throws Exception {
        if (scheduler != null) {
            if (DistributedScheduleUtils.isWorker()) {
                // On a worker, the worker id key is set to expire after one second before the
                // scheduler shuts down.
                RedisTemplateHolder.redisTemplate.expire(DistributedScheduleUtils.getWorkerId(), 1, TimeUnit.SECONDS);
            }
            scheduler.shutdown();
        }
    }

    /**
     * Start DW Quartz Schedule
     */
    public static void startup(Properties quartzProperties) throws Exception {
        // A repeated call returns at once. The flag is set only after start succeeds, so a failed
        // start can be tried again.
        if(start_init) return;
        DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
        // The factory must produce a DWStdScheduler, otherwise this cast throws a
        // ClassCastException.
        scheduler = (DWStdScheduler)(Object)factory.getScheduler();
        scheduler.start();
        scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
        start_init = true;
        // The id is recorded only after start, and electLeader later uses it to identify this
        // instance.
        String instanceId = scheduler.getSchedulerInstanceId();
        DWQuartz.instanceId = instanceId;
    }

    public static void standby(Properties quartzProperties) throws Exception {
        // When standby has run before, the id of the existing scheduler is read first. A scheduler
        // is then obtained from the factory in any case, and its id is stored at the end.
        if(standby_init){
            String instanceId = scheduler.getSchedulerInstanceId();
            DWQuartz.instanceId = instanceId;
        }
        DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
        scheduler = (DWStdScheduler)(Object)factory.getScheduler();
        // In standby the scheduler exists but fires no triggers, so a non-leader instance can
        // still be used for job operations.
        scheduler.standby();
        scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
        standby_init = true;
        String instanceId = scheduler.getSchedulerInstanceId();
        DWQuartz.instanceId = instanceId;
        log.info("[leaderElectionSchedule] quartz standby");
        log.info("[leaderElectionSchedule] instanceId: " + instanceId);
    }

    public String getSchedulerName() throws SchedulerException {
        // Needs startup or standby to have set the scheduler. A null name is turned into an empty
        // string.
        return scheduler.getSchedulerName() == null ? "" : scheduler.getSchedulerName();
    }

    /**
     * Runs in three steps: make sure a LEADER_ELECTION lock row exists; lock it and, inside one
     * transaction, keep, take over or claim leadership; and, if this instance is leader, record a
     * check-in and start the scheduler. Any SQL failure is logged and rethrown.
     */
    public void electLeader() throws Exception {
        String instanceName = quartzProperties.getProperty("org.quartz.scheduler.instanceName");
        String dataSourceName = quartzProperties.getProperty("org.quartz.jobStore.dataSource");
        // The prefix is formatted straight into each table name in the SQL below. For example, a
        // prefix of "QRTZ_" turns %sLOCKS into QRTZ_LOCKS.
        String tablePrefix = quartzProperties.getProperty("org.quartz.jobStore.tablePrefix");

        // Inserts the LEADER_ELECTION row only if it is missing, so that the SELECT FOR UPDATE
        // below always has a row to lock. Repeated calls insert nothing.
        String insertLockSql = String.format(
                "INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) SELECT * FROM (SELECT ?, 'LEADER_ELECTION') AS TEMP WHERE NOT EXISTS (" +
                        "   SELECT 1" +
                        "   FROM %sLOCKS" +
                        "   WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION'" +
                        " );",
                tablePrefix, tablePrefix
        );
        // This insert uses its own connection, which is closed before the locking transaction
        // opens.
        Connection insertLockConnection = (Connection) DBConnectionManager.getInstance().getConnection(dataSourceName);
        try {
            try (PreparedStatement insertLockPreparedStatement = insertLockConnection.prepareStatement(insertLockSql)) {
                insertLockPreparedStatement.setString(1, instanceName);
                insertLockPreparedStatement.setString(2, instanceName);
                // execute is used for INSERT, UPDATE and DELETE here and below; the returned
                // result set, if any, is only closed.
                ResultSet insertLockResultSet = insertLockPreparedStatement.execute() ? insertLockPreparedStatement.getResultSet() : null;
                if (insertLockResultSet != null) {
                    insertLockResultSet.close();
                }
            }
        } catch (Throwable e) {
            log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (insertLockConnection != null) {
                    insertLockConnection.close();
                }
            } catch (Throwable e) {
                log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
                throw e;
            }
        }

        Connection connection = (Connection) DBConnectionManager.getInstance().getConnection(dataSourceName);
        String lockSql = String.format("SELECT SCHED_NAME, LOCK_NAME FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION' FOR UPDATE;", tablePrefix);
        // Turning off auto-commit keeps the row lock from FOR UPDATE until the commit or rollback
        // below. This makes instances that share the table run the rest of the election one at a
        // time.
        connection.setAutoCommit(false);
        log.debug("[leaderElectionSchedule] start SELECT FOR UPDATE");
        boolean start = false;
        try {
            try (PreparedStatement lockPreparedStatement = connection.prepareStatement(lockSql)) {
                lockPreparedStatement.setString(1, instanceName);
                // Only the lock matters here, so the rows returned are closed unread.
                ResultSet lockResultSet = lockPreparedStatement.executeQuery();
                if (lockResultSet != null) {
                    lockResultSet.close();
                }

                String currentLeader = null;
                // The leader is stored as an extra LOCKS row whose LOCK_NAME is the leader's
                // instance id. Any name other than the three fixed lock names counts, and if
                // several exist, the last one read wins.
                String selectLeaderSql = String.format("SELECT LOCK_NAME FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS' AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';", tablePrefix);
                try {
                    try (PreparedStatement selectLeaderPreparedStatement = connection.prepareStatement(selectLeaderSql)) {
                        selectLeaderPreparedStatement.setString(1, instanceName);
                        try {
                            try (ResultSet selectLeaderResultSet = selectLeaderPreparedStatement.executeQuery()) {
                                while (selectLeaderResultSet.next()) {
                                    currentLeader = selectLeaderResultSet.getString("LOCK_NAME");
                                }

                                // No leader row exists, so this instance claims leadership by
                                // inserting its own id.
                                if (currentLeader == null) {
                                    log.debug("[leaderElectionSchedule] no currentLeader");
                                    String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);", tablePrefix);
                                    try {
                                        try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
                                            insertLeaderPreparedStatement.setString(1, instanceName);
                                            insertLeaderPreparedStatement.setString(2, instanceId);
                                            ResultSet insertLeaderResultSet = insertLeaderPreparedStatement.execute() ? insertLeaderPreparedStatement.getResultSet() : null;
                                            if (insertLeaderResultSet != null) {
                                                insertLeaderResultSet.close();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                    start = true;
                                    log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
                                } else {
                                    log.debug("[leaderElectionSchedule] currentLeader: " + currentLeader);
                                    // This instance is already leader and only needs its scheduler
                                    // started.
                                    if (currentLeader.equals(instanceId)) {
                                        start = true;
                                    } else {
                                        // Another instance is leader. Its LAST_CHECKIN_TIME in
                                        // SCHEDULER_STATE decides whether it is still alive.
                                        String selectCurrentLeaderLastCheckinTimeSql = String.format("SELECT LAST_CHECKIN_TIME FROM %sSCHEDULER_STATE WHERE SCHED_NAME = ? AND INSTANCE_NAME = ?;", tablePrefix);
                                        try {
                                            try (PreparedStatement selectCurrentLeaderLastCheckinTimePreparedStatement = connection.prepareStatement(selectCurrentLeaderLastCheckinTimeSql)) {
                                                selectCurrentLeaderLastCheckinTimePreparedStatement.setString(1, instanceName);
                                                selectCurrentLeaderLastCheckinTimePreparedStatement.setString(2, currentLeader);
                                                try (ResultSet selectCurrentLeaderLastCheckinTimeResultSet = selectCurrentLeaderLastCheckinTimePreparedStatement.executeQuery()) {
                                                    // Stays null when the leader has no SCHEDULER_STATE
                                                    // row, which counts as a dead leader below.
                                                    Long leaderLastCheckinTime = null;
                                                    while (selectCurrentLeaderLastCheckinTimeResultSet.next()) {
                                                        leaderLastCheckinTime = selectCurrentLeaderLastCheckinTimeResultSet.getLong("LAST_CHECKIN_TIME");
                                                    }

                                                    long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
                                                    // For example, the default interval of 20000 ms
                                                    // gives a heartbeat limit of 30000 ms.
                                                    long heartbeat = clusterCheckinInterval + clusterCheckinInterval / 2; // 1.5 times clusterCheckinInterval

                                                    long now = System.currentTimeMillis();
                                                    log.debug("[leaderElectionSchedule] clusterCheckinInterval: " + clusterCheckinInterval + ", heartbeat: " + heartbeat + ", now: " + now + ", leaderLastCheckinTime: " + leaderLastCheckinTime);
                                                    // With a 30000 ms limit and a last check-in at
                                                    // 1,000,000, a now of 1,030,000 (a gap of 30000)
                                                    // takes over, while 1,029,999 does not.
                                                    if (leaderLastCheckinTime == null || (now - leaderLastCheckinTime) >= heartbeat) {
                                                        // Removes every leader row for this scheduler name
                                                        // before inserting this instance's own, so only one
                                                        // leader row is left.
                                                        String deleteLeaderSql = String.format("DELETE FROM %sLOCKS WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS' AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';", tablePrefix);
                                                        try {
                                                            try (PreparedStatement deleteLeaderPreparedStatement = connection.prepareStatement(deleteLeaderSql)) {
                                                                deleteLeaderPreparedStatement.setString(1, instanceName);
                                                                ResultSet deleteLeaderResultSet = deleteLeaderPreparedStatement.execute() ? deleteLeaderPreparedStatement.getResultSet() : null;
                                                                if (deleteLeaderResultSet != null) {
                                                                    deleteLeaderResultSet.close();
                                                                }
                                                            }
                                                        } catch (Throwable e) {
                                                            throw e;
                                                        }
                                                        String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);", tablePrefix);
                                                        try {
                                                            try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
                                                                insertLeaderPreparedStatement.setString(1, instanceName);
                                                                insertLeaderPreparedStatement.setString(2, instanceId);
                                                                ResultSet insertLeaderResultSet = insertLeaderPreparedStatement.execute() ? insertLeaderPreparedStatement.getResultSet() : null;
                                                                if (insertLeaderResultSet != null) {
                                                                    insertLeaderResultSet.close();
                                                                }
                                                            }
                                                        } catch (Throwable e) {
                                                            throw e;
                                                        }
                                                        start = true;
                                                        log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            throw e;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                } catch (Throwable e) {
                    throw e;
                }
                // Committing makes the leader row visible to other instances and releases the
                // lock. start stays false when a live leader is kept.
                connection.commit();
                log.debug("[leaderElectionSchedule] end SELECT FOR UPDATE");
            }
        } catch (Throwable e) {
            // A rollback undoes any leader insert or delete and releases the lock before the error
            // is rethrown.
            connection.rollback();
            log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
                log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
                throw e;
            }
        }

        if (start) {
            // A scheduler that is already running needs no new check-in row and no second start.
            if(start_init) return;
            Connection insertSchedulerStateConnection = (Connection) DBConnectionManager.getInstance().getConnection(dataSourceName);
            // Writes a fresh check-in time under this instance's id, so other instances checking
            // the heartbeat see the new leader as alive right away.
            String insertSchedulerStateSql = String.format("INSERT INTO %sSCHEDULER_STATE (SCHED_NAME, INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL) VALUES (?, ?, ?, ?);", tablePrefix);
            try {
                try (PreparedStatement insertSchedulerStateStatement = insertSchedulerStateConnection.prepareStatement(insertSchedulerStateSql)) {
                    insertSchedulerStateStatement.setString(1, instanceName);
                    insertSchedulerStateStatement.setString(2, instanceId);
                    long now = System.currentTimeMillis();
                    long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
                    insertSchedulerStateStatement.setLong(3, now);
                    insertSchedulerStateStatement.setLong(4, clusterCheckinInterval);
                    ResultSet insertSchedulerStateResultSet = insertSchedulerStateStatement.execute() ? insertSchedulerStateStatement.getResultSet() : null;
                    if (insertSchedulerStateResultSet != null) {
                        insertSchedulerStateResultSet.close();
                    }
                }
            } catch (Throwable e) {
                log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
                throw e;
            }
            // Calls the synchronized instance startup, which uses the properties from the
            // constructor.
            startup();
            log.info("[leaderElectionSchedule] quartz start");
        }
    }

    public boolean isLeaderElectionScheduleEnabled() {
        // Only the value "true", in any letter case, enables election. A missing property falls
        // back to "false".
        String leaderElectionScheduleEnabled = String.valueOf(quartzProperties.getProperty("leaderElectionScheduleEnabled", "false"));
        if ("true".equalsIgnoreCase(leaderElectionScheduleEnabled)) {
            return true;
        } else {
            return false;
        }
    }
}
