/*
 * Runs the election step of a LeaderElectionQuartz on one background thread at a fixed rate, using
 * the heartbeat in milliseconds as both the first delay and the period. The container calls start
 * after construction and stop before destruction.
 */
package com.drarenor.app.schedule.leaderelection;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Periodically runs leader election, once per heartbeat (in milliseconds).
 */
public class LeaderElectionScheduler {

    private static final Log log = LogFactory.getLog(LeaderElectionScheduler.class);

    private long heartbeat;

    private LeaderElectionQuartz leaderElectionQuartz;

    private ScheduledExecutorService executor;

    public LeaderElectionScheduler(long heartbeat, LeaderElectionQuartz leaderElectionQuartz) {
        this.heartbeat = heartbeat;
        this.leaderElectionQuartz = leaderElectionQuartz;
    }

    @PostConstruct
    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // The try/catch inside the task matters: a scheduleAtFixedRate task that throws is never
        // run again, so one failed round would end all later elections.
        executor.scheduleAtFixedRate(() -> {
            try {
                leaderElectionQuartz.electLeader();
            } catch(Exception e) {
                log.error("[leaderElectionSchedule] LeaderElectionScheduler error message: " + e.getMessage(), e);
            }
        }, heartbeat, heartbeat, TimeUnit.MILLISECONDS);

    }

    @PreDestroy
    public void stop() {
        if (executor != null) {
            // shutdownNow interrupts any round in progress and drops pending runs; the null check
            // covers a stop without a prior start.
            executor.shutdownNow();
        }
    }
}
