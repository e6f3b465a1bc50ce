package com.drarenor.resource.simplified.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replacer run as a program (as the README starts it) on a made config folder: @name@ tokens take
 * the values of the environment variables, whose names map '_' to '.' (the '_' name also stays) and
 * "DH" to '-', and whose values map "@space@" to a space; excluded files stay as they are, and no value
 * is written to the output or the log.
 */
class DWSimplifiedRuntimeConfigValueReplacerTest {

    @TempDir
    Path dir;

    @Test
    void replacesTokensFromEnvironmentVariables() throws Exception {
        Files.createDirectories(dir.resolve("conf/sub"));
        Files.writeString(dir.resolve("conf/application.properties"),
                "redis=@spring.redis.host@\nalias=@spring_redis_host@\nport=@server-port@\ngreeting=@greeting@\nkeep=@unset.name@\npw=@db.password@\n");
        Files.writeString(dir.resolve("conf/sub/module.properties"), "port=@server-port@\n");
        Files.writeString(dir.resolve("conf/skip.properties"), "port=@server-port@\n");
        Files.writeString(dir.resolve("conf/log4j2.xml"), "<port>@server-port@</port>\n");

        // The replacer runs in a child JVM because environment variables can be set only for a new
        // process. The working dir makes "conf" and config-replacer.log relative to the temp dir.
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DWSimplifiedRuntimeConfigValueReplacer.class.getName(),
                "conf", "properties", "skip.properties").directory(dir.toFile()).redirectErrorStream(true);
        // This one variable must fill both @spring.redis.host@ and @spring_redis_host@.
        builder.environment().put("spring_redis_host", "10.1.1.1");
        // "DH" maps to '-', so this variable fills @server-port@.
        builder.environment().put("serverDHport", "8080");
        // "@space@" in the value becomes a space, giving "hi there".
        builder.environment().put("greeting", "hi@space@there");
        builder.environment().put("db_password", "pa55-w0rd");
        Process process = builder.start();
        // The output is read before waitFor so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        // The process output is the failure message. An unset token like @unset.name@ is kept as
        // it is.
        assertEquals(List.of("redis=10.1.1.1", "alias=10.1.1.1", "port=8080", "greeting=hi there", "keep=@unset.name@", "pw=pa55-w0rd"),
                Files.readAllLines(dir.resolve("conf/application.properties")), output);
        // Files in subfolders are replaced too.
        assertEquals(List.of("port=8080"), Files.readAllLines(dir.resolve("conf/sub/module.properties")));
        // The excluded file name and the non-properties log4j2.xml stay unchanged.
        assertEquals(List.of("port=@server-port@"), Files.readAllLines(dir.resolve("conf/skip.properties")));
        assertEquals(List.of("<port>@server-port@</port>"), Files.readAllLines(dir.resolve("conf/log4j2.xml")));
        assertTrue(Files.readString(dir.resolve("config-replacer.log")).contains("Progress Completed"));
        // The password value must appear in neither the process output nor the log.
        assertFalse((output + Files.readString(dir.resolve("config-replacer.log"))).contains("pa55-w0rd"));
    }
}
