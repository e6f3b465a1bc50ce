/*
 * Starts an empty Spring application with no web server against a temporary backend folder. Its
 * platform/conf/log4j2.xml is the shipped file with a one-second monitor interval. The test checks
 * the log4j configuration that results and how the root level follows three changes in order: a
 * file edit, a config-center update through DWApolloLog4jFileWatcher, and a file edit after
 * ConfigPool is replaced by one that has no layered XML. Each step's text replacement expects the
 * level that the previous step left in the file. The second test reads a build-placeholder XML
 * through DWLog4jConfigurationSource. restore clears ConfigPool and resets log4j.
 */
package com.drarenor.app.log.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.common.config.remote.listener.ChangeType;
import com.drarenor.app.common.config.remote.listener.DWConfigFileChangeEvent;
import com.drarenor.app.log.DWLog4jConfigurationSource;
import com.drarenor.app.log.appender.DwLogAppender;
import com.drarenor.app.log.apollo.DWApolloLog4jFileWatcher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The program's logging: Boot starts DWLoggingApplicationListener (spring.factories), log4j2 finds
 * DWLog4jConfigurationFactory (plugin index), and the root level comes from the layered log4j2.xml.
 */
class DWLoggingApplicationListenerTest {

    @Configuration
    static class Program {
    }

    @AfterAll
    static void restore() {
        ConfigPool.setInstance(null);
        Configurator.reconfigure(new DefaultConfiguration());
    }

    private static Level rootLevel() {
        // The configuration object is replaced on each reconfigure, so the level is read fresh
        // from the context every time.
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().getLevel();
    }

    /** Changes the file and waits for the root level that it gives. */
    private static void change(Path xml, String from, String to, Level expected) throws Exception {
        // The last-modified time is moved 2 seconds ahead so the monitor sees a newer file even if
        // the write lands in the same clock tick as its last check.
        Files.writeString(xml, Files.readString(xml).replace(from, to));
        xml.toFile().setLastModified(System.currentTimeMillis() + 2000);
        // Waits up to 100 times 100 ms, about 10 seconds, and returns quietly on timeout, leaving
        // the caller's assertEquals to report the failure.
        for (int i = 0; i < 100 && rootLevel() != expected; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void programLogsThroughTheLayeredXmlAndTakesUpItsChanges(@TempDir Path backend) throws Exception {
        Path xml = backend.resolve("platform/conf/log4j2.xml");
        Files.createDirectories(xml.getParent());
        Files.createDirectories(backend.resolve("application/conf"));
        Files.writeString(backend.resolve("application/conf/application.properties"), "appId=logApp\n");
        String shipped = Files.readString(Paths.get("024_app/platform/conf/log4j2.xml"));
        // The monitor interval goes from 5 to 1 so file changes are noticed sooner.
        Files.writeString(xml, shipped.replace("monitorInterval=\"5\"", "monitorInterval=\"1\""));
        // user.dir points at the backend so application/conf/application.properties is found
        // there; the appender's app value "logApp" shows it was read.
        System.setProperty("user.dir", backend.toString());
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));

        SpringApplication application = new SpringApplication(Program.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        try (ConfigurableApplicationContext context = application.run("--logging.config=" + xml)) {
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
            assertInstanceOf(DWLog4jConfigurationSource.class, loggerContext.getConfiguration().getConfigurationSource());
            assertNotNull(loggerContext.getConfiguration().getAppender("logServiceTraceAppender"));
            // The shipped @logLevel@ placeholder resolves to INFO.
            assertEquals(Level.INFO, rootLevel(), "@logLevel@ is INFO");
            assertEquals("logApp", ((DwLogAppender) loggerContext.getConfiguration().getAppender("dwLogAppender")).getApp());

            change(xml, "level=\"@logLevel@\"", "level=\"WARN\"", Level.WARN);
            assertEquals(Level.WARN, rootLevel(), "the file's change is taken up");

            // Only the text of the event changes here, not the file, so the file still says WARN
            // for the last step.
            String apolloXml = Files.readString(xml).replace("level=\"WARN\"", "level=\"ERROR\"");
            new DWApolloLog4jFileWatcher().onChange(new DWConfigFileChangeEvent(null, "log4j2", Extension.XML,
                    Files.readString(xml), apolloXml, ChangeType.UPDATE));
            // ERROR is asserted right after onChange returns, with no polling.
            assertEquals(Level.ERROR, rootLevel(), "the config center's change is taken up");

            // A LocalReader whose getLog4j2Xml returns null gives the case with no layered XML.
            ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader()) {
                @Override
                public String getLog4j2Xml() {
                    return null;
                }
            }));
            change(xml, "level=\"WARN\"", "level=\"INFO\"", Level.INFO);
            assertEquals(Level.INFO, rootLevel(), "without a layered log4j2.xml, a later change of the file is taken up");
        }
    }

    @Test
    void placeholdersLeftByTheBuildGetTheirDefaults() throws Exception {
        // @logLevel@ appears twice and @logFileReservedDay@ once; the defaults expected back are
        // INFO and 7d, and no '@' may remain.
        String xml = "<Configuration><Loggers><Root level=\"@logLevel@\"/></Loggers>"
                + "<!-- @logFileReservedDay@ @logLevel@ --></Configuration>";
        String read = new String(new DWLog4jConfigurationSource(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(read.contains("<Root level=\"INFO\"/>") && read.contains("<!-- 7d INFO -->"), read);
        assertFalse(read.contains("@"));
    }
}
