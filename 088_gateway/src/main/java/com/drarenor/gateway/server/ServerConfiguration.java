package com.drarenor.gateway.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Tomcat / Undertow 配置
 */
@Configuration
public class ServerConfiguration {

    /**
     * Default server factory: chosen when serverType is "tomcat" or when the property is absent,
     * so exactly one factory bean exists unless serverType has another value.
     */
    @Bean
    @ConditionalOnProperty(name = "serverType", havingValue = "tomcat", matchIfMissing = true)
    public ServletWebServerFactory tomcatServletContainer() {
        return new DWTomcat();
    }

    /**
     * Active only when serverType is exactly "undertow"; any other value leaves no
     * ServletWebServerFactory bean.
     */
    @Bean
    @ConditionalOnProperty(name = "serverType", havingValue = "undertow")
    public ServletWebServerFactory undertowServletContainer() {
        return new DWUndertow();
    }

    @Configuration
    private static class InnerTestConfiguration {
        private static Log log = LogFactory.getLog(InnerTestConfiguration.class);
        /**
         * Constructor injection requires exactly one ServletWebServerFactory bean; startup fails
         * if none or both conditions match.
         */
        public InnerTestConfiguration(ServletWebServerFactory servletWebServerFactory) {
            log.info("GC information>"
                    +"ServletWebServerFactory type: " + servletWebServerFactory.getClass());
        }

    }
}
