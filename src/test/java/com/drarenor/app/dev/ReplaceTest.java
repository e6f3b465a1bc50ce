/*
 * Runs the Replace tool on a temporary folder laid out like a web application.
 * WEB-INF/properties/replace.properties maps each key to a tab-separated file name, old text and
 * new text, and the named file, whether under WEB-INF/properties or WEB-INF/implementation/DWSys,
 * gets every occurrence replaced. A second test captures System.out to check the message
 * getProperties prints when the file is missing.
 */
package com.drarenor.app.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplaceTest {

    @TempDir
    Path app;

    @Test
    void replacesAsReplacePropertiesSays() throws Exception {
        Path properties = Files.createDirectories(app.resolve("WEB-INF/properties"));
        Path dwSys = Files.createDirectories(app.resolve("WEB-INF/implementation/DWSys"));
        // one value with real tabs, one with the \t escape that Properties reads as a tab
        Files.writeString(properties.resolve("replace.properties"),
                "db=db.properties\t10.0.0.5\t127.0.0.1\nsys=DWSys.properties\\toff\\ton\n");
        // The input has CRLF endings and two occurrences on one line. The expected output has LF
        // endings and both occurrences replaced.
        Files.writeString(properties.resolve("db.properties"), "url=jdbc:mysql://10.0.0.5/dap\r\nbackup=10.0.0.5,10.0.0.5\r\n");
        // This file lives under implementation/DWSys rather than properties, yet the sys entry
        // still reaches it.
        Files.writeString(dwSys.resolve("DWSys.properties"), "schedule=off\n");

        Replace.main(new String[] { app.toString() });

        assertEquals("url=jdbc:mysql://127.0.0.1/dap\nbackup=127.0.0.1,127.0.0.1\n", Files.readString(properties.resolve("db.properties")));
        assertEquals("schedule=on\n", Files.readString(dwSys.resolve("DWSys.properties")));
    }

    @Test
    void aFolderWithoutReplacePropertiesGetsItsMessage() {
        // The original stream is restored in finally, so later output goes to the console even if
        // getProperties throws.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
            // The folder has no replace.properties. getProperties prints its message and the test
            // goes on, so it does not throw here.
            Replace.getProperties(app.resolve(Replace.replacePropertiesPath).toString());
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString(StandardCharsets.UTF_8).startsWith("getProperties, open file failed -> " + app), console.toString());
    }
}
