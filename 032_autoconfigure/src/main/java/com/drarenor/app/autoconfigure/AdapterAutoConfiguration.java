/*
 * Publishes the adapter manager's config adapter as a bean and creates the adapter config utility.
 * The class-level @DependsOn makes both wait until the HTTP client providers, JSON config and
 * Spring context utility beans exist.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.adapter.AdapterConfig;
import com.drarenor.app.adapter.AdapterManager;
import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn({
        "httpClientConfigProvider",
        "httpClientRequestContextProvider",
        "httpClientResourceBundleProvider",
        "dw-spring-context-utils",
        "dw-json-config",
})
@Configuration
@AutoConfigureAfter(AdapterConfig.class)
public class AdapterAutoConfiguration {
    // 027's AdapterConfig defines the same bean from the same manager; this one stands in only where
    // that one is absent
    @Bean(name = "configAdapter")
    @ConditionalOnBean(AdapterManager.class)
    @ConditionalOnMissingBean(name = "configAdapter")
    public ConfigAdapter configAdapter(AdapterManager adapterManager) {
        // The bean is whatever adapter the manager currently holds, taken once when the bean is
        // created.
        return adapterManager.getConfigAdapter();
    }

    @Bean
    public DWAdapterConfigUtils dwAdapterConfigUtils(SpringContextUtils springContextUtils) {
        // Declaring SpringContextUtils as a parameter makes Spring build that bean before this
        // utility is constructed.
        return new DWAdapterConfigUtils();
    }

}
