/*
 * Builds throwaway contexts with ApplicationContextRunner, each from a shared base of the
 * spring-utils and JSON auto-configurations plus the ones a test adds, and asserts which beans
 * appear for which settings. Each run gets a fresh context, so the tests don't affect one another.
 */
package com.drarenor.app.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.adapter.AdapterConfig;
import com.drarenor.app.autoconfigurer.DWModularPropertySourceAutoConfiguration;
import com.drarenor.app.adapter.AdapterManager;
import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.json.processor.number.DWBigDecimalProcessor;
import com.drarenor.app.json.processor.number.DWDefaultNumberProcessor;

import dap.framework.component.autoconfigure.DapCacheAutoConfiguration;
import dap.framework.component.autoconfigure.DapHttpClientAutoConfiguration;
import dap.framework.component.autoconfigure.DapJsonAutoConfiguration;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.source.InvalidConfigurationPropertyValueException;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.data.redis.cache.RedisCacheManager;

/**
 * Which settings turn which of the registered auto-configurations' beans on.
 */
class DWConditionsTest {

    /**
     * withConfiguration and withPropertyValues return new runners, so what a test adds never
     * changes this base.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withPropertyValues("appId=demoApp")
            .withConfiguration(AutoConfigurations.of(DWSpringContextUtilsAutoConfiguration.class, DapJsonAutoConfiguration.class,
                    DWJsonAutoConfiguration.class, DWGsonNumberProcessorAutoConfiguration.class));

    @Test
    void redisHostTurnsTheRedisCacheManagerOn() {
        ApplicationContextRunner cache = runner.withConfiguration(AutoConfigurations.of(
                RedisAutoConfiguration.class, DapCacheAutoConfiguration.class, DWCacheAutoConfiguration.class));
        // Without a Redis host the cacheManager is a no-op one; setting the host is enough to get
        // a RedisCacheManager.
        cache.run(c -> assertThat(c.getBean("cacheManager")).isInstanceOf(NoOpCacheManager.class));
        cache.withPropertyValues("spring.data.redis.host=127.0.0.1")
                .run(c -> assertThat(c.getBean("cacheManager")).isInstanceOf(RedisCacheManager.class));
    }

    @Test
    void numberProcessorNameChoosesTheProcessor() {
        // No processor name gives no processor bean.
        runner.run(c -> assertThat(c).doesNotHaveBean("dw-json-number-processor"));
        // " Decimal " finds the BigDecimal processor, so the name is trimmed and its case ignored;
        // int_or_decimal matches like the int-or-decimal of the other test, and
        // isExactlyInstanceOf rules out any subclass of the default processor.
        runner.withPropertyValues("dap.json.number-processor-name= Decimal ")
                .run(c -> assertThat(c.getBean("dw-json-number-processor")).isInstanceOf(DWBigDecimalProcessor.class));
        runner.withPropertyValues("dap.json.number-processor-name=int_or_decimal")
                .run(c -> assertThat(c.getBean("dw-json-number-processor")).isExactlyInstanceOf(DWDefaultNumberProcessor.class));
    }

    @Test
    void adapterBeansComeOnlyFromAnAdapterManager() {
        ApplicationContextRunner adapters = runner.withConfiguration(AutoConfigurations.of(DapHttpClientAutoConfiguration.class,
                AdapterConfig.class, AdapterAutoConfiguration.class));
        // With no AdapterManager bean there is no configAdapter, though dwAdapterConfigUtils is
        // still registered.
        adapters.run(c -> assertThat(c).doesNotHaveBean("configAdapter").hasBean("dwAdapterConfigUtils"));
        // A lambda that prefixes its key, so "adapted-k" proves that the configAdapter bean is the
        // one the manager hands out.
        ConfigAdapter configAdapter = key -> "adapted-" + key;
        AdapterManager manager = Mockito.mock(AdapterManager.class);
        Mockito.when(manager.getConfigAdapter()).thenReturn(configAdapter);
        adapters.withBean(AdapterManager.class, () -> manager)
                .run(c -> assertThat(c.getBean("configAdapter", ConfigAdapter.class).getConfig("k")).isEqualTo("adapted-k"));
    }

    @Test
    void retryMappingModeChoosesInterceptorOrStrategy() {
        ApplicationContextRunner http = runner.withConfiguration(AutoConfigurations.of(DapHttpClientAutoConfiguration.class,
                AdapterAutoConfiguration.class, DWHttpClientAutoConfiguration.class));
        // Without dwHttpRetryMappingMode the client gets the retry strategy; legacy swaps it for
        // the response interceptor, and never gives both.
        http.run(c -> assertThat(c).hasBean("dw-httpclient").hasBean("dw-httpclient-response-retry-strategy")
                .doesNotHaveBean("dw-httpclient-response-interceptor"));
        http.withPropertyValues("dwHttpRetryMappingMode=legacy").run(c -> assertThat(c).hasBean("dw-httpclient")
                .hasBean("dw-httpclient-response-interceptor").doesNotHaveBean("dw-httpclient-response-retry-strategy"));
    }

    @Test
    void mongoPoolsComeFromTheDynamicPoolSettings() {
        ApplicationContextRunner mongo = runner.withConfiguration(AutoConfigurations.of(DWMultiMongodbAutoConfiguration.class));
        // No pool settings give no MongoTemplate and no start-up failure.
        mongo.run(c -> assertThat(c.getBeanNamesForType(org.springframework.data.mongodb.core.MongoTemplate.class)).isEmpty());
        // A pool with a cluster but no type fails the context with an error naming that pool's
        // type key, whereas the events pool of DWAutoConfigurationsTest sets type=mongodb.
        mongo.withPropertyValues("spring.data.mongodb.dynamic.pool.a.cluster=h1:27017,h2:27017")
                .run(c -> assertThat(c).getFailure().isInstanceOf(InvalidConfigurationPropertyValueException.class)
                        .hasMessageContaining("spring.data.mongodb.dynamic.pool.a.type"));
    }

    @Test
    void modularBeansStayOffOutsideModularMode() {
        // With only appId set, neither the module spring utils nor the placeholder configurer is
        // registered.
        runner.withConfiguration(AutoConfigurations.of(DWModularPropertySourceAutoConfiguration.class, UtilitiesAutoConfiguration.class))
                .run(c -> assertThat(c).doesNotHaveBean("dw-module-spring-utils").doesNotHaveBean("dwPropertySourcesPlaceholderConfigurer"));
    }
}
