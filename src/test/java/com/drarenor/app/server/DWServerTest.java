/*
 * Each test launches DWServer as a separate JVM in a fresh temporary folder, reads its merged
 * console output line by line, types "q" once the startup line appears, and then checks the exit
 * code and the collected text. The two tests differ only in whether
 * platform/conf/spring-config.xml is present; log4j2.xml is copied for both.
 */
package com.drarenor.app.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the schedule server as the README does (working directory with platform/conf, console
 * mode), and ends it with "q" on its console.
 */
class DWServerTest {

    @TempDir
    Path workDir;

    @Test
    void startsWithSpringConfigAndQuitsOnQ() throws Exception {
        copyConf("spring-config.xml");
        String output = runAndQuit();
        assertTrue(output.contains("Spring config: spring-config.xml found!"), output);
        assertTrue(output.contains("DWModuleDWServiceProcessor start to search DWService"), output);
        assertTrue(output.contains("> close Spring context..."), output);
    }

    @Test
    void withoutSpringConfigLogsNotFoundAndKeepsNoContext() throws Exception {
        // Only log4j2.xml is copied here, so the server misses spring-config.xml, and the missing
        // close message shows there was no context to close.
        String output = runAndQuit();
        assertTrue(output.contains("Spring config:spring-config.xml not found!"), output);
        assertFalse(output.contains("close Spring context"), output);
    }

    private void copyConf(String name) throws Exception {
        Files.createDirectories(workDir.resolve("platform/conf"));
        // The source path is relative to the test JVM's working directory. Files.copy without
        // options throws if the target already exists, so each name can be copied only once per
        // test.
        Files.copy(Path.of("073_server/platform/conf", name), workDir.resolve("platform/conf").resolve(name));
    }

    private String runAndQuit() throws Exception {
        copyConf("log4j2.xml");
        // The child uses the same java binary and class path as the test JVM, and the relative
        // log4j2 path resolves against workDir. Stderr is merged so that lines on either stream
        // are read.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dlog4j2.configurationFile=platform/conf/log4j2.xml",
                "-cp", System.getProperty("java.class.path"), DWServer.class.getName(), "c")
                .directory(workDir.toFile()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                // The loop ends only when the child closes its output, which it does as it exits
                // after "q".
                if (line.contains("Server startup in")) {
                    OutputStream console = process.getOutputStream();
                    console.write("q\n".getBytes(StandardCharsets.UTF_8));
                    console.flush();
                }
            }
        }
        // waitFor returns false if the child still runs after 60 seconds, and the exit value check
        // shows the collected output on failure.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output.toString());
        return output.toString();
    }
}
