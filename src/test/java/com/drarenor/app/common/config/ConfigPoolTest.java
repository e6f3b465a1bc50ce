/*
 * Publishes an application namespace and a spring XML both on an ApolloConfigStandIn and as local
 * files under a temp root. Both sources define the key "shared" and the same file name, and each
 * also has a key of its own. System properties point the Apollo client at that server before one
 * ConfigPool is built and installed. Each test calls init on the shared pool with a policy and two
 * flags, then reads the merged application properties and the spring XML. The tests show which
 * source wins a key both have, that keys from either side are combined, and that with remote
 * reading off only the local files count.
 */
package com.drarenor.app.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import standin.ApolloConfigStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lookup order of local and remote (Apollo stand-in) configuration: properties are merged with the
 * preferred source's keys winning; files come from the first source that has them.
 */
class ConfigPoolTest {

    @TempDir
    static Path root;

    /**
     * Closed in stop after all tests.
     */
    static ApolloConfigStandIn apollo;

    /**
     * Shared by the three tests. Each test calls init before reading, so their results do not
     * depend on the order they run in.
     */
    static ConfigPool pool;

    @BeforeAll
    static void sources() throws Exception {
        apollo = new ApolloConfigStandIn(0);
        // Remote holds shared and remoteOnly, while the local file holds shared and localOnly. The
        // winner therefore shows on "shared", and merging shows on the two single-source keys.
        apollo.put("cfg", "application", Map.of("shared", "remote", "remoteOnly", "R"));
        apollo.putContent("cfg", "spring-application.xml", "<remote/>");
        Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(root.resolve("application/conf/application.properties"), "shared=local\nlocalOnly=L\n");
        Files.writeString(root.resolve("application/conf/spring-application.xml"), "<local/>");
        System.setProperty("user.dir", root.toString());
        // app.id, env, the pro_meta server address and apollo.cache-dir are the Apollo client's
        // settings. The cache folder is kept inside the temp root.
        System.setProperty("app.id", "cfg");
        System.setProperty("env", "pro");
        System.setProperty("pro_meta", apollo.getUrl());
        System.setProperty("apollo.cache-dir", root.resolve("apollo-cache").toString());
        // Built after the system properties are set, so it sees them.
        pool = new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader()));
        ConfigPool.setInstance(pool);
    }

    @AfterAll
    static void stop() {
        apollo.close();
    }

    private static Properties application() {
        // Reads the application namespace for the application conf folder, so both the local file
        // and the remote namespace are looked up.
        return pool.getProperties(DWPathUtils.getApplicationConfPath(), "application");
    }

    @Test
    void localFirstKeepsLocalKeysAndFillsFromRemote() {
        // fromString accepts this lowercase name, and the next test uses an uppercase one. The
        // second argument true lets the remote source be read.
        pool.init(ConfigPolicy.fromString("local_first"), true, false);
        assertEquals("local", application().getProperty("shared"));
        assertEquals("R", application().getProperty("remoteOnly"));
        assertEquals("L", application().getProperty("localOnly"));
        // A file is taken whole from the first source that has it, and here that is local, so the
        // files are not merged.
        assertEquals("<local/>", pool.getApplicationSpringXml("spring-application.xml").trim());
    }

    @Test
    void remoteFirstPrefersRemote() {
        pool.init(ConfigPolicy.fromString("REMOTE_FIRST"), true, false);
        assertEquals("remote", application().getProperty("shared"));
        // localOnly is still present under remote-first, because properties are merged and only
        // the winner of a shared key changes.
        assertEquals("L", application().getProperty("localOnly"));
        assertEquals("<remote/>", pool.getApplicationSpringXml("spring-application.xml").trim());
    }

    @Test
    void remoteOffReadsLocalOnly() {
        // With the second argument false, REMOTE_FIRST has no effect: remoteOnly disappears and
        // both answers come from local files.
        pool.init(ConfigPolicy.REMOTE_FIRST, false, true);
        assertEquals("local", application().getProperty("shared"));
        assertNull(application().getProperty("remoteOnly"));
        assertEquals("<local/>", pool.getApplicationSpringXml("spring-application.xml").trim());
    }
}
