/*
 * Starts Spring contexts with the Redisson configurations against a local Redis and checks the
 * distributed locks built by DapRedissonLockGenerator. A lock's name depends on appId and on the
 * tenant and user that profile() puts into DWServiceContext, so each thread sets a profile before
 * it generates a lock. The tests cover mutual exclusion between two threads of one tenant, the
 * name format of each prefix scope, and the absence of Redisson beans when enableRedisson is
 * false.
 */
package com.drarenor.app.redisson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.DWRedissonAutoConfiguration;
import com.drarenor.app.autoconfigure.DWRedissonLockPrefixConfiguration;
import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.service.DWRedissonLock;
import com.drarenor.app.redisson.service.IDWRedissonPrefix;
import com.drarenor.app.service.DWServiceContext;
import com.obnenia.component.redisson.api.DapRedissonLockGenerator;

import dap.framework.component.autoconfigure.DapRedissonAutoConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.starter.RedissonAutoConfigurationV2;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Distributed locks on Redis 127.0.0.1:6379 through the program's Redisson beans (enableRedisson).
 */
class DWRedissonLockTest {

    /**
     * One runner is shared by all tests; withPropertyValues on it returns a new runner, so the
     * overrides below stay local to their test, and a later value for the same key wins over the
     * one set here.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DWSpringContextUtilsAutoConfiguration.class,
                    DapRedissonAutoConfiguration.class, DWRedissonLockPrefixConfiguration.class,
                    DWRedissonAutoConfiguration.class, RedissonAutoConfigurationV2.class, RedisAutoConfiguration.class))
            // stands for 030's JSON settings bean, which the Redisson configurations wait for
            .withBean("dw-json-config", Object.class, Object::new)
            .withPropertyValues("enableRedisson=true", "appId=app1", "tenantEnabled=true",
                    "spring.data.redis.host=127.0.0.1");

    /**
     * Replaces the current service context profile with a map holding only tenantId and userId; a
     * null tenantId is kept as a null entry.
     */
    private static void profile(String tenantId, String userId) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantId", tenantId);
        profile.put("userId", userId);
        DWServiceContext.getContext().setProfile(profile);
    }

    @Test
    void twoThreadsGetTheSameTenantLockOneAfterTheOther() {
        runner.run(context -> {
            DapRedissonLockGenerator generator = context.getBean(DapRedissonLockGenerator.class);
            String name = "order-" + UUID.randomUUID();
            // Both threads append to this thread-safe list; the latch lets the main thread go on
            // only once the first thread holds the lock.
            List<String> events = new CopyOnWriteArrayList<>();
            CountDownLatch held = new CountDownLatch(1);
            Thread first = new Thread(() -> {
                try {
                    profile("t1", "u1");
                    DWRedissonLock lock = generator.generateLock(name);
                    lock.lock();
                    events.add("first locked " + lock.lock.getName());
                    held.countDown();
                    Thread.sleep(300);
                    events.add("first unlocks");
                    lock.unlock();
                } catch (Exception e) {
                    // An exception is recorded as an event, so a failure in the thread shows up in
                    // the final list assertion.
                    events.add(e.toString());
                }
            });
            first.start();
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // Different user, same tenant: under the tenant scope both threads get the name
            // app1:t1:lock:<name>, so the second thread must wait for the first one's unlock.
            profile("t1", "u2");
            DWRedissonLock second = generator.generateLock(name, -1, 5, TimeUnit.SECONDS, null);
            // Redisson's tryLock waits up to 5 seconds and holds the lock for 10 once it has it;
            // the first thread lets go after about 300 ms, well within the wait.
            assertTrue(second.tryLock(5, 10, TimeUnit.SECONDS));
            events.add("second locked");
            second.unlock();
            first.join();
            // "first unlocks" is recorded before unlock(), and join() ensures the thread has
            // finished, so this is the only order that can pass.
            assertEquals(List.of("first locked app1:t1:lock:" + name, "first unlocks", "second locked"), events);
        });
    }

    @Test
    void lockNamePrefixFollowsTheScope() {
        runner.run(context -> {
            profile("t1", "u1");
            Map<String, String> names = new HashMap<>();
            for (String scope : new String[] {"app", "tenant", "user", "user-ignore-tenant"}) {
                names.put(scope, context.getBean("redisson-lock-prefix-" + scope, IDWRedissonPrefix.class).getLockName("x", "lock"));
            }
            // For app1, t1 and u1 the name is the app id, then the tenant and user the scope
            // includes, then the type and the name; user-ignore-tenant drops t1, giving
            // app1:u1:lock:x.
            assertEquals(Map.of("app", "app1:lock:x", "tenant", "app1:t1:lock:x", "user", "app1:t1:u1:lock:x",
                    "user-ignore-tenant", "app1:u1:lock:x"), names);
            assertEquals("app1:t1:fairLock:x", context.getBean(DapRedissonLockGenerator.class).generateFairLock("x").lock.getName());
        });
        // With tenantEnabled false, the tenant scope falls back to the app-level name.
        runner.withPropertyValues("tenantEnabled=false").run(context ->
                assertEquals("app1:lock:x", context.getBean("redisson-lock-prefix-tenant", IDWRedissonPrefix.class).getLockName("x", "lock")));
        runner.withPropertyValues("dap.redisson.generate.prefix.check.enabled=true").run(context -> {
            // With the prefix check on, a profile without a tenant makes generateLock throw
            // DWBusinessException.
            profile(null, "u1");
            assertThrows(DWBusinessException.class, () -> context.getBean(DapRedissonLockGenerator.class).generateLock("x"));
        });
    }

    @Test
    void redissonIsOnlyOnWhenEnabled() {
        runner.withPropertyValues("enableRedisson=false").run(context -> {
            assertEquals(0, context.getBeanNamesForType(RedissonClient.class).length);
            assertEquals(0, context.getBeanNamesForType(DapRedissonLockGenerator.class).length);
        });
    }
}
