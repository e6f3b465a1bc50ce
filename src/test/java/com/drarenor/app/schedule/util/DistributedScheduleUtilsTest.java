/*
 * Tests the role checks in DistributedScheduleUtils, and its choice of worker for each schedule,
 * against a local Redis. A static setup installs a StringRedisTemplate in RedisTemplateHolder.
 * role() replaces the global default schedule properties, and runsOn() sets the local worker name
 * before asking whether this node should run a trigger. The tests change static state of the
 * utilities, such as the online worker map and the worker name, and the cleanup removes the two
 * executor hash entries.
 */
package com.drarenor.app.schedule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.schedule.DWDistributedScheduleProperties;
import com.drarenor.app.schedule.DWScheduleProperties;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The roles of a node and which worker runs a schedule, with the executors kept in Redis
 * (127.0.0.1:6379).
 */
class DistributedScheduleUtilsTest {

    static LettuceConnectionFactory redis;
    static final String A = "DWQuartz::worker::a";
    static final String B = "DWQuartz::worker::b";
    static final String C = "DWQuartz::worker::c";

    @BeforeAll
    static void connect() {
        redis = new LettuceConnectionFactory("127.0.0.1", 6379);
        // Outside a Spring container, afterPropertiesSet must be called by hand to initialise both
        // the factory and the template.
        redis.afterPropertiesSet();
        StringRedisTemplate template = new StringRedisTemplate(redis);
        template.afterPropertiesSet();
        RedisTemplateHolder.redisTemplate = template;
    }

    @AfterAll
    static void disconnect() {
        redis.destroy();
    }

    /**
     * Each call replaces the default properties, so a role holds only until the next call.
     */
    static void role(boolean enabled, boolean worker, boolean higherMaster, boolean simpleMaster) {
        DWDistributedScheduleProperties properties = new DWDistributedScheduleProperties();
        properties.setEnabled(enabled);
        properties.setWorker(worker);
        properties.setHigherMaster(higherMaster);
        properties.setSimpleMaster(simpleMaster);
        DWScheduleProperties scheduleProperties = new DWScheduleProperties();
        scheduleProperties.setDistributedScheduleProperties(properties);
        DWScheduleProperties.setDefaultProperties(scheduleProperties);
    }

    static boolean runsOn(String worker, String scheduleId) {
        // The worker name is the key with the prefix cut off; for example, B becomes b if the
        // prefix is DWQuartz::worker::.
        DistributedScheduleUtils.workerProperties.setWorkName(worker.substring(DistributedScheduleUtils.WORKER_KEY_PREFIX.length()));
        // Both the trigger and the job use the schedule id as their name and group.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(scheduleId, scheduleId).forJob(scheduleId, scheduleId).build();
        return DistributedScheduleUtils.isExecuteWorker(trigger);
    }

    @Test
    void rolesFollowTheSettings() {
        // Disabled: no role applies, even with the higher-master flag set.
        role(false, false, true, false);
        assertFalse(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp() || DistributedScheduleUtils.isWorker());
        role(true, true, false, false);
        assertTrue(DistributedScheduleUtils.isWorker());
        assertFalse(DistributedScheduleUtils.isMaster() || DistributedScheduleUtils.isAp());
        role(true, false, true, false);
        assertTrue(DistributedScheduleUtils.isHigherMaster() && DistributedScheduleUtils.isMaster());
        assertFalse(DistributedScheduleUtils.isAp());
        // A simple master counts as neither master nor AP, while a node with no flag set is AP.
        role(true, false, false, true);
        assertFalse(DistributedScheduleUtils.isMaster() || DistributedScheduleUtils.isAp() || DistributedScheduleUtils.isHigherMaster());
        role(true, false, false, false);
        assertTrue(DistributedScheduleUtils.isAp());
    }

    @Test
    void onlyTheAssignedWorkerRunsAScheduleAndASubstituteTakesAnOfflineWorkersOnes() {
        String assigned = "it-" + UUID.randomUUID();
        String orphaned = "it-" + UUID.randomUUID();
        StringRedisTemplate redisTemplate = (StringRedisTemplate) RedisTemplateHolder.redisTemplate;
        try {
            // Only A and B are online; the executor hash assigns one schedule to B and the other
            // to C, which is offline.
            DistributedScheduleUtils.onlineWorkers.clear();
            DistributedScheduleUtils.onlineWorkers.put(A, "http://127.0.0.1:1");
            DistributedScheduleUtils.onlineWorkers.put(B, "b::127.0.0.1:2");
            redisTemplate.opsForHash().put(DistributedScheduleUtils.EXECUTORS_KEY, assigned, B);
            redisTemplate.opsForHash().put(DistributedScheduleUtils.EXECUTORS_KEY, orphaned, C);

            assertTrue(runsOn(B, assigned));
            assertFalse(runsOn(A, assigned));

            // The substitute for C's schedule must be A or B, so the check below uses whichever of
            // the two it is not.
            String substitute = DistributedScheduleUtils.getSubstituteWorker(orphaned);
            assertTrue(runsOn(substitute, orphaned));
            assertFalse(runsOn(A.equals(substitute) ? B : A, orphaned));

            DistributedScheduleUtils.workerProperties.setWorkName("a");
            // Refreshing rewrites the offline worker's entry to the substitute and leaves B's
            // entry as it is.
            DistributedScheduleUtils.refreshStoppedSchedule();
            assertEquals(substitute, redisTemplate.opsForHash().get(DistributedScheduleUtils.EXECUTORS_KEY, orphaned));
            assertEquals(B, redisTemplate.opsForHash().get(DistributedScheduleUtils.EXECUTORS_KEY, assigned));
        } finally {
            // Only the two random hash fields are removed, so other entries in the shared
            // executors hash are kept.
            redisTemplate.opsForHash().delete(DistributedScheduleUtils.EXECUTORS_KEY, assigned, orphaned);
        }
    }
}
