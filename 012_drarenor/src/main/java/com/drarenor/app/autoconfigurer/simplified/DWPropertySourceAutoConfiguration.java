/*
 * Registers a placeholder configurer bean that resolves ${...} placeholders against the
 * environment's property sources. It applies only when the simplified-mode condition matches and
 * the application-config property source class is on the classpath, and it is processed before
 * Spring Boot's own placeholder auto-configuration.
 */
package com.drarenor.app.autoconfigurer.simplified;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.resource.simplified.spring.DWApplicationConfigUtilsPropertySource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Conditional(DWSimplifiedModeCondition.class)
@Configuration
@ConditionalOnClass(value = { DWApplicationConfigUtilsPropertySource.class })
@AutoConfigureBefore({PropertyPlaceholderAutoConfiguration.class})
public class DWPropertySourceAutoConfiguration {

  // Declared static so Spring can create this bean factory post-processor without first
  // instantiating the configuration class.
  @Bean(name = "dwPropertySourcesPlaceholderConfigurer")
  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
    PropertySourcesPlaceholderConfigurer ppc = new PropertySourcesPlaceholderConfigurer();
    // ref spring.core.Ordered: a lower value means a higher precedence.
    ppc.setOrder(DAP_PROPERTY_SOURCE_CONFIGURER_ORDER);
    // Unknown placeholders are left as written instead of failing bean creation.
    ppc.setIgnoreUnresolvablePlaceholders(true);
    return ppc;
  }

  // Read when the bean method runs; -2000 is below the configurer's default order, so this
  // configurer takes precedence.
  public static int DAP_PROPERTY_SOURCE_CONFIGURER_ORDER = -2000;
}
