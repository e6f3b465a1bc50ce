/*
 * Registers document-number beans only when a DWRedisService bean exists, after the Redis
 * auto-configuration and the four named beans. The generator and the finder are each built twice.
 * One instance is exposed under its own class. The other is exposed under the Dap interface, only
 * when no bean of that interface exists yet. The last bean reads two environment keys into a
 * DocumentIdProperties.
 */
package com.drarenor.app.autoconfigure;

import com.obnenia.component.documentid.api.DapDocumentIdFinder;
import com.obnenia.component.documentid.api.DapDocumentIdGenerator;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.properties.DocumentIdProperties;
import com.drarenor.util.DocumentIdFinder;
import com.drarenor.util.DocumentIdGenerator;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * 单据号码自动配置类
 *
 */
@ConditionalOnBean(DWRedisService.class)
@AutoConfigureAfter(DWRedisAutoConfiguration.class)
@DependsOn(value = {
    "documentIdConfigProviderProvider",
    "documentIdRequestContextProvider",
    "dw-spring-context-utils",
    "dw-json-config"
})
@Configuration
public class DWDocumentIdAutoConfiguration {
  @Bean
  public DocumentIdGenerator documentIdGenerator() {
    return new DocumentIdGenerator();
  }

  @Bean
  @ConditionalOnMissingBean
  public DapDocumentIdGenerator dapDocumentIdGenerator() {
    // A separate instance from the one above; an application-supplied DapDocumentIdGenerator
    // suppresses this bean.
    return new DocumentIdGenerator();
  }

  @Bean
  public DocumentIdFinder documentIdFinder() {
    return new DocumentIdFinder();
  }

  @Bean
  @ConditionalOnMissingBean
  public DapDocumentIdFinder dapDocumentIdFinder() {
    // Same pattern as the generator: a separate instance, skipped if a DapDocumentIdFinder bean
    // already exists.
    return new DocumentIdFinder();
  }

  /**
   * 获取单据号码配置属性
   *
   * @param environment spring环境变量
   * @return 单据号码配置属性
   */
  @Bean
  public DocumentIdProperties documentIdProperties(Environment environment) {
    // Both flags default to false when their key is absent; parseBoolean yields true only for
    // "true" in any letter case, so "TRUE" gives true and "yes" gives false.
    DocumentIdProperties documentIdProperties = new DocumentIdProperties();

    // 是否启用精准规则匹配
    documentIdProperties.setAccurateRuleMatchEnable(Boolean.parseBoolean(environment.getProperty("dwDocumentId.accurateRuleMatch.enabled", "false").trim()));

    // 是否启用流水号长度越界异常抛出
    documentIdProperties.setSerialLengthOutOfBoundsExceptionEnable(Boolean.parseBoolean(environment.getProperty("dwDocumentId.serialLengthOutOfBoundsException.enabled", "false")));

    return documentIdProperties;
  }
}
