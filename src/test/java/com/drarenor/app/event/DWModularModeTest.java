package com.drarenor.app.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.local.DWSimpleServiceParser;
import com.drarenor.app.module.DWModuleServiceInvocationProcessor;
import com.drarenor.app.module.DWModuleServiceProcessor;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.module.spring.DWSpringServiceBuilder;
import com.drarenor.app.container.DWServiceInvocationProcessor;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Modular mode: a Spring Boot program started in a backend folder with one module under
 * application/module finds the module's service (its jar, its module.properties and spring-module.xml)
 * and answers a call through the container.
 */
class DWModularModeTest {

    @TempDir
    static Path root;

    static ConfigurableApplicationContext context;

    @Configuration
    @EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
    static class Program {
        @Bean
        DWLocalHeaderRepository headerRepository() {
            return new DWLocalHeaderRepository();
        }

        @Bean
        DWLocalServiceRepository serviceRepository() {
            return new DWLocalServiceRepository();
        }

        @Bean(initMethod = "refresh")
        @DependsOn("dw-module-spring-utils")
        DWContainerContext containerContext(DWLocalHeaderRepository headers, DWLocalServiceRepository services) {
            DWServiceInfo.setServiceBuilder(new DWSpringServiceBuilder());
            DWModuleServiceProcessor lookup = new DWModuleServiceProcessor(
                    Collections.singletonList(new DWSimpleServiceParser(headers, services)));
            return new DWContainerContext(headers, services,
                    new DWServiceInvocationProcessor[] {new DWModuleServiceInvocationProcessor()}, lookup);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        ModuleFolders.write(root, "application/conf/application.properties", "appId=demoApp\n");
        ModuleFolders.demoModule(root.resolve("application/module/demo"));
        System.setProperty("user.dir", root.toString());
        context = new SpringApplicationBuilder(Program.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void moduleServiceAnswersThroughTheContainer() throws Exception {
        assertTrue(DWModularModeCondition.isModularMode());
        assertEquals("demoApp", context.getEnvironment().getProperty("appId"));
        Object answer = DWContainerContext.getInstance().invoke("demo", "IDemoService", "hello",
                new DWDefaultParameters("{\"name\":\"dap\"}"), Collections.emptyMap());
        assertEquals("hello dap!", answer);
        assertTrue(ConfigPool.getInstance().toString().contains("LOCAL_FIRST"));
    }
}
