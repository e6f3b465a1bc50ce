/*
 * A job that returns a completed result with the message "done <name>", and that records what it
 * was called with so tests can inspect it.
 */
package com.drarenor.app.schedule;

import com.drarenor.app.schedule.entity.DWJobResult;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps each call's parameters; throws when the parameter "fail" is true.
 */
public class ScheduleDemoJobService implements IScheduleDemoJobService {

    /**
     * Shared by all instances; a concurrent queue lets calls from several threads be added without
     * locking.
     */
    static final Queue<Map<String, Object>> CALLS = new ConcurrentLinkedQueue<>();

    @Override
    public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
        // Each call is recorded before the failure check, so failing calls are kept too; only a
        // Boolean true fails, not the string "true" or a missing value.
        CALLS.add(paramMap);
        if (Boolean.TRUE.equals(paramMap.get("fail"))) {
            throw new IllegalStateException("demo job failed: " + paramMap.get("name"));
        }
        DWJobResult result = new DWJobResult();
        result.setExecuteStatus("completed");
        result.setMessage("done " + paramMap.get("name"));
        return result;
    }
}
