/*
 * Chooses the embedded servlet server from the serverType property and logs which one was chosen
 * at startup. Either factory takes its port from serverPort, or keeps its properties object's own
 * port when that is unset.
 */
package com.drarenor.gateway.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Tomcat / Undertow 配置
 */
@Configuration
public class ServerConfiguration {

    /**
     * matchIfMissing makes Tomcat the default when serverType is absent; a value other than tomcat
     * or undertow satisfies neither condition.
     */
    @Bean
    @ConditionalOnProperty(name = "serverType", havingValue = "tomcat", matchIfMissing = true)
    public ServletWebServerFactory tomcatServletContainer(Environment environment) {
        DWTomcatProperties properties = new DWTomcatProperties();
        properties.setPort(environment.getProperty("serverPort", properties.getPort()));
        return new DWTomcat(properties);
    }

    @Bean
    @ConditionalOnProperty(name = "serverType", havingValue = "undertow")
    public ServletWebServerFactory undertowServletContainer(Environment environment) {
        DWUndertowProperties properties = new DWUndertowProperties();
        // Integer.class converts the property text to a number before it is set as the port.
        properties.setPort(environment.getProperty("serverPort", Integer.class, properties.getPort()));
        return new DWUndertow(properties);
    }

    @Configuration
    private static class InnerTestConfiguration {
        private static Log log = LogFactory.getLog(InnerTestConfiguration.class);
        /**
         * Logging the injected factory's class shows which server was chosen.
         */
        public InnerTestConfiguration(ServletWebServerFactory servletWebServerFactory) {
            log.info("GC information>"
                    +"ServletWebServerFactory type: " + servletWebServerFactory.getClass());
        }

    }
}
