package com.drarenor.gateway.websocket;

import static com.drarenor.gateway.websocket.EdgeWebSocketEndpointTest.cardOnReader;
import static com.drarenor.gateway.websocket.EdgeWebSocketEndpointTest.connect;
import static com.drarenor.gateway.websocket.EdgeWebSocketEndpointTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.WebSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * The login bridge started in a backend root installed from 084_edge/app_backend, on a machine
 * without a desktop: a card placed with no client connected opens the login URL of the installed
 * open.url.easycard (the desktop's error is logged), and a client connecting afterwards still logs
 * in with the next card; so does a second client after the first one leaves.
 */
@ExtendWith(OutputCaptureExtension.class)
class EdgeCardWithoutClientTest {

    @Test
    void aCardWithNoClientOpensTheLoginUrlAndAClientThenLogsIn(@TempDir Path dir, CapturedOutput output) throws Exception {
        Path backend = dir.resolve("app_backend");
        // The installed backend is copied into the temp dir so the test does not change the
        // checked-in folder. user.dir then points the bridge at the copy.
        FileSystemUtils.copyRecursively(Paths.get("084_edge/app_backend"), backend);
        System.setProperty("user.dir", backend.toString());
        // With headless on, opening the desktop browser fails, which gives the "desktop open
        // browser error" asserted below.
        System.setProperty("java.awt.headless", "true");
        // The level is set before start() so Boot applies it, and the "open browser" line reaches
        // the captured output.
        System.setProperty("logging.level.com.drarenor.athena.edge", "debug");
        EdgeWebSocketEndpointTest.standInReader(dir);
        try (ConfigurableApplicationContext context = start("easycard")) {
            // The card is placed and removed while no client is connected.
            cardOnReader(true);
            cardOnReader(false);
            assertTrue(output.getOut().contains("open browser, uri[https://localhost:8085/?cardId=2467953115]"));
            assertTrue(output.getOut().contains("desktop open browser error"));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocket first = connect(context, received);
            // The pause lets the bridge register the client before the card arrives. Otherwise the
            // card could take the no-client path again.
            Thread.sleep(500);
            cardOnReader(true);
            String login = "{\"type\": \"login\",\"category\": \"cardId\",\"content\": {\"cardId\":\"2467953115\",\"cardType\":\"easycard\"}}";
            assertEquals(login, received.poll(10, TimeUnit.SECONDS));
            cardOnReader(false);
            BlockingQueue<String> second = new LinkedBlockingQueue<>();
            // The second client connects before the first one leaves. The next login must reach
            // only the remaining client.
            connect(context, second);
            first.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
            Thread.sleep(500);
            cardOnReader(true);
            assertEquals(login, second.poll(10, TimeUnit.SECONDS));
        }
    }
}
