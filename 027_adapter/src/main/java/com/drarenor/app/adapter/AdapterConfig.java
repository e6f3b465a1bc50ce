/*
 * Publishes the adapters held by an AdapterManager bean as separately injectable beans, and only
 * if such a manager bean exists.
 */
package com.drarenor.app.adapter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class AdapterConfig {

    /**
     * Request scope calls getRequestAdapter again for each web request; resolving this bean with
     * no active request fails.
     */
    @Bean(name = "requestAdapter")
    @Scope(value = "request")
    @ConditionalOnBean(AdapterManager.class)
    public RequestAdapter requestAdapter(AdapterManager adapterManager) {
       return adapterManager.getRequestAdapter();
    }

    @Bean(name = "configAdapter")
    @ConditionalOnBean(AdapterManager.class)
    public ConfigAdapter configAdapter(AdapterManager adapterManager) {
        return adapterManager.getConfigAdapter();
    }

    @Bean(name = "resourceBundleAdapter")
    @ConditionalOnBean(AdapterManager.class)
    public ResourceBundleAdapter resourceBundleAdapter(AdapterManager adapterManager) {
        return adapterManager.getResourceBundleAdapter();
    }

    /**
     * Request-scoped like requestAdapter, so profile data is fetched per request.
     */
    @Bean(name = "profileAdapter")
    @Scope(value = "request")
    @ConditionalOnBean(AdapterManager.class)
    public ProfileAdapter profileAdapter(AdapterManager adapterManager) {
        return adapterManager.getProfileAdapter();
    }
}
