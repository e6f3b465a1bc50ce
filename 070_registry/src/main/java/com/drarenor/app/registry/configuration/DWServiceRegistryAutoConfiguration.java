package com.drarenor.app.registry.configuration;

import com.drarenor.app.container.exceptions.DWException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Syncs the API definitions from DOClever (and registers them in nacos) at start, when the DOClever
 * server is configured.
 */
@Configuration
@ConditionalOnProperty(name = "service.registry.doclever.serverAddress")
public class DWServiceRegistryAutoConfiguration {

    /**
     * Created only when service.registry.doclever.serverAddress is set to any value other than
     * false.
     */
    @Bean(name = "dw-service-auto-registration")
    public DWServiceAutoRegistration serviceAutoRegistration() throws DWException {
        return new DWServiceAutoRegistration();
    }
}
