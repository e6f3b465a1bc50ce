package com.drarenor.app.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.service.DWServiceContext;
import com.obnenia.component.documentid.api.DapDocumentIdFinder;
import com.obnenia.component.documentid.api.DapDocumentIdGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * The document-number beans of the registered auto-configurations (modular settings), counting in
 * this machine's Redis under an application id of their own.
 */
class DWDocumentIdAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
    static class Program {
    }

    static final String APP_ID = "doctest-" + UUID.randomUUID();

    @TempDir
    static Path root;

    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(root.resolve("application/module"));
        Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(root.resolve("application/conf/application.properties"), String.join("\n", "appId=" + APP_ID,
                "spring.data.redis.host=127.0.0.1", "dwDocumentId.serialLengthOutOfBoundsException.enabled=true"));
        System.setProperty("user.dir", root.toString());
        context = new SpringApplicationBuilder(Program.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stop() {
        try (RedisConnection redis = context.getBean(RedisConnectionFactory.class).getConnection()) {
            redis.keyCommands().keys(("*" + APP_ID + "*").getBytes()).forEach(redis.keyCommands()::del);
        }
        context.close();
    }

    static void tenant(long tenantSid) {
        DWServiceContext.getContext().setProfile(Map.of("tenantSid", tenantSid));
    }

    @Test
    void successiveNumbersByRuleForEachTenant() {
        DapDocumentIdGenerator generator = context.getBean(DapDocumentIdGenerator.class);
        DapDocumentIdFinder finder = context.getBean(DapDocumentIdFinder.class);
        String rule = "SO{yyyyMMdd}-{000}";
        String today = "SO" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        tenant(1001L);
        assertNull(finder.find(rule));
        assertEquals(today + "001", generator.generate(rule));
        assertEquals(today + "002", generator.generate(rule));
        assertEquals(today + "002", finder.find(rule));
        tenant(2002L);
        assertEquals(today + "001", generator.generate(rule));
    }

    @Test
    void serialLongerThanItsRuleIsRefusedWhenSoSet() {
        DapDocumentIdGenerator generator = context.getBean(DapDocumentIdGenerator.class);
        tenant(3003L);
        for (int serial = 1; serial <= 9; serial++) {
            assertEquals("X" + serial, generator.generate("X{0}"));
        }
        assertThrows(IllegalStateException.class, () -> generator.generate("X{0}"));
        assertThrows(IllegalArgumentException.class, () -> generator.generate("X{yyyy}"));
    }
}
