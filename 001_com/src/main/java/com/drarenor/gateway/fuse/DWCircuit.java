package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.config.DWFuseConfig;

import java.util.concurrent.Semaphore;

/**
 * State of one named circuit: closed, open for the wait after enough server errors in a row,
 * then half-open letting one trial call through, which closes it on success or opens it again
 * on a server error. Holds the limit on concurrent calls too.
 */
class DWCircuit {

    enum Permit { REFUSED, CALL, TRIAL }

    private final int failureThreshold;
    private final long waitDuration;
    private final Semaphore calls;
    private int failures;
    /**
     * -1 means closed. Otherwise this is the time in milliseconds at which the circuit opened.
     */
    private long openedAt = -1;
    private boolean trialRunning;

    DWCircuit(DWFuseConfig config) {
        this.failureThreshold = config.getFailureThreshold();
        this.waitDuration = config.getWaitDuration();
        // A limit of 0 or less creates no semaphore, so concurrent calls are not limited.
        this.calls = config.getMaxConcurrentCalls() > 0 ? new Semaphore(config.getMaxConcurrentCalls()) : null;
    }

    boolean tryAcquireCall() {
        return calls == null || calls.tryAcquire();
    }

    void releaseCall() {
        if (calls != null) {
            calls.release();
        }
    }

    synchronized Permit permit() {
        if (openedAt < 0) {
            return Permit.CALL;
        }
        // Only one trial runs at a time. For example, if the circuit opened at 1000 with a wait of
        // 30000, calls are refused until 31000, and after that for as long as a trial is running.
        if (trialRunning || System.currentTimeMillis() - openedAt < waitDuration) {
            return Permit.REFUSED;
        }
        trialRunning = true;
        return Permit.TRIAL;
    }

    synchronized void onSuccess(Permit permit) {
        if (permit == Permit.TRIAL) {
            trialRunning = false;
            openedAt = -1;
        }
        // A success in the closed state resets the count, so only errors in a row open the
        // circuit. A success from a call let in before the circuit opened changes nothing.
        if (openedAt < 0) {
            failures = 0;
        }
    }

    synchronized void onServerError(Permit permit) {
        if (permit == Permit.TRIAL) {
            trialRunning = false;
            openedAt = System.currentTimeMillis();
        }
        else if (openedAt < 0 && failureThreshold > 0 && ++failures >= failureThreshold) {
            failures = 0;
            openedAt = System.currentTimeMillis();
        }
    }

    /**
     * Any other exception says nothing about the server: a trial call ends without a verdict.
     */
    synchronized void onOtherError(Permit permit) {
        if (permit == Permit.TRIAL) {
            trialRunning = false;
        }
    }
}
