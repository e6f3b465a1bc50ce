/*
 * Builds the embedded Tomcat factory when serverType is tomcat or unset. Environment properties
 * are copied into a DWTomcatProperties object held by the factory. Its connector customizer reads
 * that object when Tomcat configures a connector. Besides the copied limits, the customizer fixes
 * HTTP/1.1 keep-alive behaviour.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.ctrip.framework.apollo.core.utils.StringUtils;
import com.drarenor.gateway.server.DWTomcatProperties;

import org.apache.catalina.connector.Connector;
import org.apache.commons.logging.LogFactory;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * CRUSC Service 相关 Configuration Class
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class DWCruscServerConfiguration {


    /**
     * Each property is copied only when present, so an absent key keeps whatever
     * DWTomcatProperties holds by default; values stay strings until the customizer applies them.
     */
    @Bean
    @ConditionalOnProperty(name = "serverType", havingValue = "tomcat", matchIfMissing = true)
    public ServletWebServerFactory tomcatServletContainer(Environment environment){
        DWTomcatProperties properties = new DWTomcatProperties();
        // Example: serverPort=8080 is stored as the string "8080" and later becomes connector port
        // 8080 through Integer.valueOf.
        String port = environment.getProperty("serverPort");
        if(port != null){
            properties.setPort(port);
        }
        String acceptCount = environment.getProperty("serverTomcatAcceptCount");
        if(acceptCount != null){
            properties.setAcceptCount(acceptCount);
        }
        String maxConnections = environment.getProperty("serverTomcatMaxConnections");
        if(maxConnections != null){
            properties.setMaxConnections(maxConnections);
        }
        String minSpareThreads = environment.getProperty("serverTomcatMinSpareThreads");
        if(minSpareThreads != null){
            properties.setMinSpareThreads(minSpareThreads);
        }
        String maxThreads = environment.getProperty("serverTomcatMaxThreads");
        if(maxThreads != null){
            properties.setMaxThreads(maxThreads);
        }
        String relaxedPathChars = environment.getProperty("relaxedPathChars");
        if(relaxedPathChars != null){
            properties.setRelaxedPathChars(relaxedPathChars);
        }
        String relaxedQueryChars = environment.getProperty("relaxedQueryChars");
        if(relaxedQueryChars != null){
            properties.setRelaxedQueryChars(relaxedQueryChars);
        }
        return new DWCruscTomcat(properties);
    }


    /**
     * A static nested class, so it can be built without an instance of the configuration class; it
     * owns the properties that its inner customizer reads.
     */
    public static class DWCruscTomcat extends TomcatServletWebServerFactory {

        private DWTomcatProperties properties;

        public DWCruscTomcat(DWTomcatProperties properties) {
            // A null argument falls back to a fresh DWTomcatProperties, so the customizer never
            // reads from a null object.
            if(properties == null){
                this.properties = new DWTomcatProperties();
            }else {
                this.properties = properties;
            }
            this.initialize();
        }

        private void initialize(){
            // Registers the customizer at construction, so it is in place before the factory
            // creates its web server.
            super.addConnectorCustomizers(new DWCruscTomcatConnectorCustomizer());
        }

        /**
         * A non-static inner class, so it reads the enclosing factory's properties field each time
         * customize runs.
         */
        private class DWCruscTomcatConnectorCustomizer implements TomcatConnectorCustomizer{

            /**
             * Integer.valueOf throws NumberFormatException for a null or non-numeric port string.
             */
            @Override
            public void customize(Connector connector) {
                // port
                connector.setPort(Integer.valueOf(properties.getPort()));
                // acceptCount
                connector.setProperty("acceptCount", properties.getAcceptCount());
                // maxConnections
                connector.setProperty("maxConnections", properties.getMaxConnections());
                // minSpareThreads
                connector.setProperty("minSpareThreads", properties.getMinSpareThreads());
                // maxThreads
                connector.setProperty("maxThreads", properties.getMaxThreads());
                // The relaxed character sets are applied only when non-null and non-empty;
                // otherwise Tomcat keeps its own setting.
                if (!StringUtils.isEmpty(properties.getRelaxedPathChars())) {
                    connector.setProperty("relaxedPathChars", properties.getRelaxedPathChars());
                }
                if (!StringUtils.isEmpty(properties.getRelaxedQueryChars())) {
                    connector.setProperty("relaxedQueryChars", properties.getRelaxedQueryChars());
                }

                // Keep-alive tuning needs the HTTP/1.1 protocol API; connectors with other
                // protocol handlers skip this block.
                if (connector.getProtocolHandler() instanceof AbstractHttp11Protocol) {
                    AbstractHttp11Protocol<?> protocolHandler = (AbstractHttp11Protocol<?>) connector.getProtocolHandler();
                    int timeout = 60000;//毫秒
                    LogFactory.getLog(DWCruscTomcatConnectorCustomizer.class).info(">>>>>>> Crusc Tomcat keep alive=" + timeout);
                    // An idle connection is closed after 60000 ms (60 s) without a new request.
                    protocolHandler.setKeepAliveTimeout(timeout);
                    // A connection is closed after it has served 500 requests, even if it is still
                    // active.
                    protocolHandler.setMaxKeepAliveRequests(500);
                    // Sends a Keep-Alive response header that tells clients these limits.
                    protocolHandler.setUseKeepAliveResponseHeader(true);
                }
            }
        }

    }
}
