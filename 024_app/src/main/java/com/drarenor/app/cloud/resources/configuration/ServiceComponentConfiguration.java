/*
 * Declares the two usage-statistics query components as beans, each a plain new instance with no
 * dependencies passed in.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.component.UsageStatsTimeGroupQueryComponent;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceComponentConfiguration {

    /**
     * The bean name comes from the method, so this one is "usageStatsGroupQueryComponent", not the
     * class name in lower camel case.
     */
    @Bean
    public UsageStatsTimeGroupQueryComponent usageStatsGroupQueryComponent(){
        return new UsageStatsTimeGroupQueryComponent();
    }

    @Bean
    public UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent(){
        return new UsageStatsAllIndicatorQueryComponent();
    }

}
