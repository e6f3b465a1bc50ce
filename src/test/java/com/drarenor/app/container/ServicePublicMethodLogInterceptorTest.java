/*
 * Starts a Spring context with AOP, the context-utils auto-configuration, the service-log
 * auto-configuration and two service beans. It then builds a container over that context with
 * SpringServiceContainer.of. Before each test, a log4j appender is attached to the
 * ServicePublicMethodLogInterceptor logger and collects its events. After each test, that logger
 * is removed and DWServiceInfo's static service builder is cleared. The test calls greet, then
 * fail, then hush. It checks that greet logs an input line and a result line sharing one bracketed
 * stamp, that fail logs an ERROR event carrying the thrown exception, and that the
 * @DWIgnoreFileLog service adds no event.
 */
package com.drarenor.app.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.log.operation.annotation.DWIgnoreFileLog;
import com.drarenor.app.log.spring.DWServiceLogAutoConfiguration;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * A service call through the container, with the service built in the program's Spring context:
 * the service-log advisor logs its input and result, or its exception.
 */
class ServicePublicMethodLogInterceptorTest {

    /**
     * Both methods allow anonymous calls, so the empty profile used in the test is enough.
     */
    public interface IGreetService extends DWService {
        @AllowAnonymous
        String greet(String name, int times);

        @AllowAnonymous
        void fail(String why);
    }

    public interface IQuietService extends DWService {
        @AllowAnonymous
        String hush();
    }

    public static class GreetService implements IGreetService {
        public String greet(String name, int times) {
            // For name Ann and times 2, "Hello Ann " repeated twice and trimmed gives "Hello Ann
            // Hello Ann".
            return ("Hello " + name + " ").repeat(times).trim();
        }

        public void fail(String why) {
            throw new IllegalStateException(why);
        }
    }

    /**
     * This annotation is what the last assertion relies on: calls to this service leave no event.
     */
    @DWIgnoreFileLog
    public static class QuietService implements IQuietService {
        public String hush() {
            return "sh";
        }
    }

    /**
     * Only events from this logger are collected.
     */
    private static final String LOGGER = ServicePublicMethodLogInterceptor.class.getName();
    /**
     * A thread-safe list, because append runs on whichever thread logs the event.
     */
    private final List<LogEvent> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void capture() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        // An appender with no filter and no layout that keeps every event. Each event is stored
        // with toImmutable, because log4j may reuse a mutable event object after append returns.
        AbstractAppender appender = new AbstractAppender("capture", null, null, false, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                events.add(event.toImmutable());
            }
        };
        appender.start();
        // additive is false, so these events are not also passed on to the root logger's
        // appenders.
        LoggerConfig loggerConfig = new LoggerConfig(LOGGER, Level.INFO, false);
        loggerConfig.addAppender(appender, null, null);
        config.addLogger(LOGGER, loggerConfig);
        // Applies the changed configuration to loggers that already exist.
        context.updateLoggers();
    }

    @AfterEach
    void release() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Removes the logger config added in capture, so appenders do not pile up from one test to
        // the next.
        context.getConfiguration().removeLogger(LOGGER);
        context.updateLoggers();
        // The service builder is static, so it is cleared to keep it from outliving this test's
        // Spring context.
        DWServiceInfo.setServiceBuilder(null);
    }

    @Test
    void serviceCallIsLoggedWithItsInputAndResultOrException() {
        // AopAutoConfiguration is included so the service-log advisor can wrap the service beans
        // in proxies.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class,
                        DWSpringContextUtilsAutoConfiguration.class, DWServiceLogAutoConfiguration.class))
                .withBean(GreetService.class).withBean(QuietService.class)
                .run(spring -> {
                    DWContainerContext container = SpringServiceContainer.of(spring,
                            new DWServiceInfo("demo", IGreetService.class, GreetService.class),
                            new DWServiceInfo("demo", IQuietService.class, QuietService.class));

                    assertEquals("Hello Ann Hello Ann", container.invoke("demo", "IGreetService", "greet",
                            new DWDefaultParameters("{\"name\":\"Ann\",\"times\":2}"), Collections.emptyMap()));
                    // Event 0 is greet's input line and event 1 is its result line.
                    String input = events.get(0).getMessage().getFormattedMessage();
                    String result = events.get(1).getMessage().getFormattedMessage();
                    // Example of the expected shape: io>invoke[stamp]{number}>…greet(name,times)
                    // input: (Ann, 2), with the argument values listed in order.
                    assertTrue(input.matches("io>invoke\\[(\\d+)]\\{\\d+}>.*greet\\(name,times\\) input: \\(Ann, 2\\)"), input);
                    // The stamp is the digits between the first [ and ]. The result line must
                    // repeat both that stamp and the {…} part, which pairs the result with its
                    // input.
                    String stamp = input.substring(input.indexOf('[') + 1, input.indexOf(']'));
                    assertEquals("io>result[" + stamp + "]" + input.substring(input.indexOf('{'), input.indexOf('}') + 1)
                            + ">Hello Ann Hello Ann", result, "the result line carries the input line's timestamp");

                    // The exception from fail arrives wrapped in an InvocationTargetException,
                    // with the IllegalStateException as its cause.
                    InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> container.invoke("demo",
                            "IGreetService", "fail", new DWDefaultParameters("{\"why\":\"closed\"}"), Collections.emptyMap()));
                    // Index 3: events 0 and 1 belong to greet, event 2 is fail's input line, and
                    // event 3 is its exception line.
                    LogEvent error = events.get(3);
                    assertEquals(Level.ERROR, error.getLevel());
                    assertTrue(error.getMessage().getFormattedMessage().startsWith("io>exception["));
                    // The logged throwable is the same object as the cause that reached the
                    // caller, not a copy.
                    assertSame(thrown.getCause(), error.getThrown());

                    assertEquals("sh", container.invoke("demo", "IQuietService", "hush", new DWDefaultParameters("{}"),
                            Collections.emptyMap()));
                    // After hush the count is still 4, so the annotated service logged neither an
                    // input line nor a result line.
                    assertEquals(4, events.size(), "a @DWIgnoreFileLog service leaves no file log");
                });
    }
}
