/*
 * Starts Spring contexts against a local Redis and checks two paths: the Jedis pools that
 * DWRedisManagerAutoConfiguration builds from dw-redis.properties, and pipelined execution in
 * DefaultRedisService over Spring Boot's redisTemplate. A static setup writes the properties file
 * into a temporary directory and builds the ConfigPool before any context starts. Each test then
 * writes under its own random key and deletes what it wrote.
 */
package com.drarenor.app.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.autoconfigure.DWRedisManagerAutoConfiguration;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redis.service.DefaultRedisPrefixProvider;
import com.drarenor.app.redis.service.DefaultRedisService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;

/**
 * Redis at 127.0.0.1:6379: the pools named in the application's dw-redis.properties, and the
 * pipeline of the Redis service.
 */
class DWRedisManagerTest {

    @TempDir
    static Path root;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own UUID
     * key and runs that share the same Redis do not collide.
     */
    private final String key = "dw-redis-test:" + UUID.randomUUID();

    @BeforeAll
    static void settings() throws Exception {
        Path conf = Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(conf.resolve("dw-redis.properties"), "cache=127.0.0.1,6379,2000,4,2,1000\n");
        // The order matters: user.dir is switched to the temporary root before the ConfigPool and
        // its local reader are created, and the pool "cache" used below comes from the file
        // written just above.
        System.setProperty("user.dir", root.toString());
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
    }

    @Test
    void valueWrittenThroughTheManagerIsReadBack() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(DWRedisManagerAutoConfiguration.class))
                .run(context -> {
                    DWRedisManager manager = context.getBean(DWRedisManager.class);
                    // Each try block takes a connection from the "cache" pool and closes it at the
                    // end, so the read below goes through a second connection; the 60-second
                    // expiry keeps a failed run from leaving the key behind.
                    try (Jedis jedis = manager.getDWRedis("cache").getJedis()) {
                        jedis.setex(key, 60, "v1");
                    }
                    try (Jedis jedis = manager.getDWRedis("cache").getJedis()) {
                        assertEquals("v1", jedis.get(key));
                        jedis.del(key);
                    }
                });
    }

    @Test
    @SuppressWarnings("unchecked")
    void pipelineWritesSeveral() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .run(context -> {
                    DefaultRedisService redisService = new DefaultRedisService(new DefaultRedisPrefixProvider());
                    // The service is built by hand and given the redisTemplate bean from
                    // RedisAutoConfiguration; the raw RedisTemplate type is why unchecked warnings
                    // are suppressed.
                    redisService.setOperator(context.getBean("redisTemplate", RedisTemplate.class));
                    List<Object> replies = redisService.executePipelined(pipeline -> {
                        pipeline.set(key + ":a", "A", 60);
                        pipeline.set(key + ":b", "B", 60);
                        pipeline.incrBy(key + ":n", 5);
                        pipeline.get(key + ":a");
                    });
                    // Replies come back in command order: true for each of the two sets, 5 for
                    // incrBy on a key that did not exist, then "A" read inside the same pipeline.
                    assertEquals(Arrays.asList(true, true, 5L, "A"), replies);
                    assertEquals("B", redisService.get(key + ":b"));
                    redisService.remove(key + ":a", key + ":b", key + ":n");
                    assertEquals(false, redisService.hasKey(key + ":b"));
                });
    }
}
