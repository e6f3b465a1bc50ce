/*
 * Starts the card-reader login bridge through SpringApplication, using athena-edge.properties and
 * a JCE provider registered as the default smart-card terminal type. The static helpers are also
 * used by EdgeCardWithoutClientTest. standInReader must run before start, cardOnReader puts or
 * removes the card file, and connect opens /edge and queues each text message it receives.
 */
package com.drarenor.gateway.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

import standin.CardReaderStandIn;

/**
 * Starts the card-reader login bridge as the README does (Boot with athena-edge.properties) on the
 * stand-in reader, and talks to /edge as the login page does.
 */
class EdgeWebSocketEndpointTest {

    /**
     * Static so that both test classes share the one path set by standInReader. The file does not
     * exist until cardOnReader(true) is called.
     */
    static Path card;

    @BeforeAll
    static void standInReader(@TempDir Path dir) {
        // These two settings make the provider's TYPE the terminal type used by javax.smartcardio
        // in this JVM.
        Security.addProvider(new CardReaderStandIn());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", CardReaderStandIn.TYPE);
        card = dir.resolve("card");
        // The card file's path is handed on through the standin.card system property.
        System.setProperty("standin.card", card.toString());
    }

    static ConfigurableApplicationContext start(String type) {
        // There are no primary sources; all setup comes from the imported properties. Port 0 lets
        // Boot pick a free port, which connect reads back. The reader type names the bean to use,
        // as the "No bean named 'magstripe'" message shows.
        return SpringApplication.run(new Class<?>[0], new String[] { "--spring.config.import=classpath:athena-edge.properties",
                "--server.port=0", "--athena.cardreader.type=" + type });
    }

    static void cardOnReader(boolean present) throws Exception {
        if (present) {
            // createFile fails if the file exists and delete fails if it is absent, so calls must
            // alternate, starting with true.
            Files.createFile(card);
        } else {
            Files.delete(card);
        }
        // Gives the bridge time to notice the change before the next step.
        Thread.sleep(500);
    }

    /** Connects a client to /edge as the login page does; what the bridge sends it goes into received. */
    static WebSocket connect(ConfigurableApplicationContext context, BlockingQueue<String> received) throws Exception {
        // Reads the port actually bound, since port 0 was asked for.
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/edge"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // The default onText requests the next message; without it the listener
                        // would receive nothing more.
                        return WebSocket.Listener.super.onText(socket, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void writesTheKeyToTheCardAndLogsInWithIt() throws Exception {
        try (ConfigurableApplicationContext context = start("rfidtag")) {
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocket webSocket = connect(context, received);
            // The sleep lets the bridge take the writeCard request before a card is placed.
            webSocket.sendText("{\"type\":\"auth\",\"category\":\"writeCard\",\"content\":{\"secretKey\":\"k-7f3a9c\"}}", true).get();
            Thread.sleep(500);
            // In this sequence, the first placement takes the key and the second placement logs in
            // with it.
            cardOnReader(true);
            cardOnReader(false);
            cardOnReader(true);
            assertEquals("{\"type\": \"login\",\"category\": \"login\",\"content\": {\"secretKey\":\"k-7f3a9c\"}}",
                    received.poll(10, TimeUnit.SECONDS));
            cardOnReader(false);
            // Taking the card away sends a logout message.
            assertEquals("{\"type\": \"login\",\"category\": \"logout\",\"content\": {}}", received.poll(10, TimeUnit.SECONDS));
            // An empty queue shows that nothing else was sent, not even for the first placement.
            assertTrue(received.isEmpty());
        }
    }

    @Test
    void anUnknownReaderTypeStopsTheStart() {
        Exception e = assertThrows(Exception.class, () -> start("magstripe"));
        // getMostSpecificCause unwraps the startup failure down to its root message.
        assertEquals("No bean named 'magstripe' available", NestedExceptionUtils.getMostSpecificCause(e).getMessage());
    }
}
