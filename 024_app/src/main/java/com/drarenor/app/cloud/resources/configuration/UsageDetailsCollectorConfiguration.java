/*
 * Declares the usage-details collector and writer beans, each a bare new instance with no
 * dependencies injected here.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.indicator.collector.AbstractDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.CustomFullDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.StandardDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.StandardUsageDetailsWriter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UsageDetailsCollectorConfiguration {

    /**
     * The explicit name equals the default taken from the method name, so the bean is
     * "standardDetailsCollector" either way.
     */
    @Bean("standardDetailsCollector")
    public StandardDetailsCollector standardDetailsCollector(){
        StandardDetailsCollector collector = new StandardDetailsCollector();
        return collector;
    }

    /**
     * The declared return type is AbstractDetailsCollector, so the bean definition carries the
     * abstract type while the object is a CustomFullDetailsCollector; Spring can match the
     * concrete type only after the bean is created.
     */
    @Bean
    public AbstractDetailsCollector customFullDetailsCollector(){
        CustomFullDetailsCollector collector = new CustomFullDetailsCollector();
        return collector;
    }

    @Bean
    public StandardUsageDetailsWriter standardUsageDetailsWriter() {
        StandardUsageDetailsWriter standardUsageDetailsWriter = new StandardUsageDetailsWriter();
        return standardUsageDetailsWriter;
    }
}
