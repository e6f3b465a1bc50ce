/*
 * Registers the Spring beans that every data-center indicator injects: a JSON response wrapper, a
 * details collector set up to turn each row's createTime string into a Date, and a POST request
 * supplier.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.indicator.collector.CollectorHttpRequestBaseSupplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 所有使用数据中台供应的指标都需注入的bean配置.
 */
@Configuration
public class DataCenterIndicatorBaseConfiguration {
    @Bean
    public DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper dataCenterStandardHttpResponseDataWrapper() {
        return new DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper();
    }

    @Bean
    public DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterStandardDetailsCollector(){
        return new DataCenterIndicatorUtils.DataCenterStandardDetailsCollector(DataCenterIndicatorUtils.KEY_CREATE_TIME);
    }

    @Bean
    public CollectorHttpRequestBaseSupplier dataCenterCollectorHttpRequestBaseSupplier(){
        // The method reference adapts createPostStandardRequest to the supplier interface, so each
        // call builds a new POST from a URL and query parameters.
        return DataCenterIndicatorUtils::createPostStandardRequest;
    }
}
