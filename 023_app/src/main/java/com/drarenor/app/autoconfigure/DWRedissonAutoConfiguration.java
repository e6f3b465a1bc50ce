/*
 * Spring configuration that extends Redisson's starter configuration and is processed before it,
 * building a RedissonClient only when DWRedissonEnableCondition matches. The client bean first
 * pushes the customizer list into the parent's private field by reflection, then lets the parent
 * build the client. The remaining beans (connection factory, Redis templates and two lock
 * generators) all require a RedissonClient bean. The three named beans in @DependsOn must be
 * created before this class.
 */
package com.drarenor.app.autoconfigure;

import com.obnenia.component.redisson.api.DapRedissonLockGenerator;
import com.drarenor.app.autoconfigure.condition.DWRedissonEnableCondition;
import com.drarenor.app.redisson.customize.DWRedissonAutoConfigurationCustomizer;
import com.drarenor.app.redisson.service.DWRedissonLockGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.redisson.api.RedissonClient;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.redisson.spring.starter.RedissonAutoConfigurationCustomizer;
import org.redisson.spring.starter.RedissonProperties;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@DependsOn({"redissonRequestContextProvider", "dw-spring-context-utils", "dw-json-config"})
@Configuration
@AutoConfigureBefore(RedissonAutoConfiguration.class)
public class DWRedissonAutoConfiguration extends RedissonAutoConfiguration {

    private static Log log = LogFactory.getLog(DWRedissonAutoConfiguration.class);

    // Spring calls shutdown on the client when the context closes.
    @Bean(destroyMethod="shutdown")
    @Conditional(DWRedissonEnableCondition.class)
    public RedissonClient redisson(List<RedissonAutoConfigurationCustomizer> redissonAutoConfigurationCustomizers) throws IOException {
        // 以反射將客製設定寫入父類別的私有欄位,再交由父類別建立 client
        try {
            // The parent field is looked up by its exact name, so a parent class without a field
            // of that name ends in NoSuchFieldException.
            Field customize = DWRedissonAutoConfiguration.class.getSuperclass().getDeclaredField("redissonAutoConfigurationCustomizers");
            customize.setAccessible(true);
            customize.set(this, redissonAutoConfigurationCustomizers);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // The exception is only logged, so super.redisson() still runs, with whatever value
            // the parent field already holds.
            log.error("unexpected error", e);
        }
        // The parent reads the field set above while it builds the client, so it must be set
        // before this call.
        return super.redisson();
    }

    @Bean
    List<org.redisson.spring.starter.RedissonAutoConfigurationCustomizer> redissonAutoConfigurationCustomizers(RedissonProperties redissonProperties) {
        // The list contains exactly one customizer, which is then injected into redisson() above.
        List<org.redisson.spring.starter.RedissonAutoConfigurationCustomizer> config = new ArrayList<>();
        DWRedissonAutoConfigurationCustomizer dwRedissonAutoConfigurationCustomizer = new DWRedissonAutoConfigurationCustomizer();
        // The customizer receives the bound RedissonProperties before it is added to the list.
        dwRedissonAutoConfigurationCustomizer.setRedissonProperties(redissonProperties);
        config.add(dwRedissonAutoConfigurationCustomizer);
        return config;
    }

    /**
     * 以 "dw-redisson" 為名提供的分散式鎖
     */
    @Bean("dw-redisson")
    @ConditionalOnBean({RedissonClient.class})
    public DWRedissonLockGenerator getDWRedissonLockGenerator(RedissonClient redissonClient, RedisTemplate redisTemplate) {
        // This instance is separate from the one built in dapRedissonLockGenerator, although both
        // wrap the same client and template.
        return new DWRedissonLockGenerator(redissonClient, redisTemplate);
    }

    // This is only created when there is no bean named redisTemplate and a RedissonClient exists;
    // the work is done by the parent method.
    @Override
    @Bean
    @ConditionalOnMissingBean(name = {"redisTemplate"})
    @ConditionalOnBean({RedissonClient.class})
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return super.redisTemplate(redisConnectionFactory);
    }

    // This is skipped when any StringRedisTemplate bean is already present.
    @Override
    @Bean
    @ConditionalOnMissingBean({StringRedisTemplate.class})
    @ConditionalOnBean({RedissonClient.class})
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return super.stringRedisTemplate(redisConnectionFactory);
    }

    // This supplies the connection factory that both templates take when no other
    // RedisConnectionFactory is defined.
    @Bean
    @ConditionalOnBean({RedissonClient.class})
    @ConditionalOnMissingBean({RedisConnectionFactory.class})
    public RedissonConnectionFactory redissonConnectionFactory(RedissonClient redisson) {
        return new RedissonConnectionFactory(redisson);
    }

    /**
     * 尚無 DapRedissonLockGenerator 時,以 DWRedissonLockGenerator 提供此 Bean
     */
    @Bean
    @ConditionalOnBean({RedissonClient.class})
    @ConditionalOnMissingBean
    public DapRedissonLockGenerator dapRedissonLockGenerator(RedissonClient redissonClient,
                                                             RedisTemplate redisTemplate) {
        // Because the bean type is DapRedissonLockGenerator, any user-defined bean of that type
        // prevents this default from being created.
        return new DWRedissonLockGenerator(redissonClient, redisTemplate);
    }
}
