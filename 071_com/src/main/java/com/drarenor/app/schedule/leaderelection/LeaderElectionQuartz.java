package com.drarenor.app.schedule.leaderelection;

import com.drarenor.app.schedule.quartz.SingleQuartz;

public interface LeaderElectionQuartz extends SingleQuartz{

    /**
     * Called on an instance that is not, or stops being, the leader.
     */
    void standby() throws Exception;

    /**
     * Runs one round of leader election
     * @throws Exception
     */
    void electLeader() throws Exception;

    /**
     * Whether the leader election schedule is enabled
     */
    boolean isLeaderElectionScheduleEnabled();
}
