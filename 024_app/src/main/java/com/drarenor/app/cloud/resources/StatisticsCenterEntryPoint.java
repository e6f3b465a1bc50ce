/*
 * Boots the Spring application with Mongo auto-configuration excluded, scanning the listed
 * packages, with async execution and scheduling turned on. main first prints every
 * application.properties the system class loader can find. It then registers a JVM shutdown hook
 * that only logs a warning, and starts the context with a listener that writes the process id to a
 * file. After the context is running, every CommandLineRunner bean is called a second time, in
 * order, with "run" prepended to the arguments. Any exception from startup or from those runner
 * calls is logged, not rethrown.
 */
package com.drarenor.app.cloud.resources;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableScheduling
@SpringBootApplication(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@ComponentScan({ "com.drarenor.gateway", "com.drarenor.app.cloud.resources.configuration",
        "com.drarenor.app.cloud.resources.component"
        , "com.drarenor.app.cloud.resources.test"
        , "com.drarenor.app.cloud.resources.service.impl"
})
public class StatisticsCenterEntryPoint {

    // Lists each classpath copy of application.properties, numbered from 1, so it is visible which
    // files Spring may pick up; an IOException only prints its stack trace and startup goes on.
    private static void printApplicationPropertiesLocations() {

        Enumeration<URL> urls = null;
        try {
            urls = ClassLoader.getSystemResources("application.properties");
            System.out.println("print application.properties locations...");
            int i = 0;
            while (urls.hasMoreElements()) {
                System.out.println(++i + ".url = " + urls.nextElement());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

        printApplicationPropertiesLocations();

        try {
            Log log = LogFactory.getLog(StatisticsCenterEntryPoint.class);

            // 注册停机过程中调用的钩子函数
            log.info("read to attach shutdown hook...");
            // Registered before the context starts, so the warning is also logged when startup
            // later fails and the JVM exits.
            addShutdownHook();
            log.info("shutdown hook has been attached!");

            SpringApplication springApplication = new SpringApplication(StatisticsCenterEntryPoint.class);
            springApplication.addListeners(
                    new ApplicationPidFileWriter("DWApiGatewayApplication.pid"));
            springApplication.setMainApplicationClass(StatisticsCenterEntryPoint.class);
            ConfigurableApplicationContext context = springApplication.run(args);
            // Once started, the runners are called again with "run" first (EAI compensation, DWMq,
            // the deferred scheduler start); the launch arguments follow, so the call differs from them.
            for (CommandLineRunner runner : context.getBeanProvider(CommandLineRunner.class).orderedStream().toList()) {
                // orderedStream sorts by Ordered/@Order, so runners with lower order values run
                // first.
                runner.run(ArrayUtils.insert(0, args, "run"));
            }
        } catch (Exception ex) {
            Log log = LogFactory.getLog(StatisticsCenterEntryPoint.class);
            log.error("failed!", ex);
        }
    }
    private static void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> {
                    Log log = LogFactory.getLog(StatisticsCenterEntryPoint.class);
                    log.warn("StatisticsCenterEntryPoint showdown hook has been called....");

                }));
    }
}
