/*
 * Runs App.main in this JVM with user.dir pointed at a temporary install folder and with System.in
 * and System.out replaced, then checks the console text and the rewritten application.properties.
 * All three originals are restored in a finally block, even when main throws.
 */
package com.drarenor.athena.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    @TempDir
    Path dir;

    /** Runs App in an install folder holding the shipped card_info.properties and app_backend/application/conf. */
    private String run(String input, String... args) throws Exception {
        Files.copy(Paths.get("084_edge/card_info.properties"), dir.resolve("card_info.properties"));
        Path conf = Files.createDirectories(dir.resolve("app_backend/application/conf"));
        // The file starts with keyboard as the type, so the tests can see that line replaced while
        // server.port is kept.
        Files.writeString(conf.resolve("application.properties"), "server.port=8085\nathena.cardreader.type=keyboard\n");
        String userDir = System.getProperty("user.dir");
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            System.setProperty("user.dir", dir.toString());
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
            App.main(args);
        } finally {
            System.setProperty("user.dir", userDir);
            System.setIn(in);
            System.setOut(out);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    private String written() throws Exception {
        return Files.readString(dir.resolve("app_backend/application/conf/application.properties"));
    }

    @Test
    void wrongChoicesAreAskedAgainAndTheChosenTypeIsWritten() throws Exception {
        String console = run("5\nx\n2\n");

        // The two rejected entries, "5" and "x", print the message twice, so split gives three
        // pieces and the count is 2; "2" then selects rfidtag.
        assertEquals(2, console.split("讀卡機類型入錯誤").length - 1);
        assertEquals("server.port=8085" + System.lineSeparator() + "athena.cardreader.type=rfidtag" + System.lineSeparator(), written());
    }

    @Test
    void easycardActionInstallsWithoutAsking() throws Exception {
        // With no console input, the type can come only from the action argument.
        String console = run("", "action=easycard");

        assertTrue(console.contains("安裝讀卡機類型為:"));
        assertTrue(written().contains("athena.cardreader.type=easycard"));
    }
}
