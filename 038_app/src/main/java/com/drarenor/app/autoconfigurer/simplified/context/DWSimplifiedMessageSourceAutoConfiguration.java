/*
 * Replaces Spring Boot's default message source in simplified mode when the current context has no
 * bean named messageSource. It binds spring.messages into MessageSourceProperties and builds an
 * application-level source from the configured basenames. It returns a service-group source that
 * has the application source as its parent, so lookups check group resources first and application
 * resources second. The application source is also stored statically in
 * DWApplicationMessageResourceBundleUtils.
 */
package com.drarenor.app.autoconfigurer.simplified.context;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.resource.simplified.spring.DWSimplifiedApplicationMessageSource;
import com.drarenor.resource.simplified.spring.DWSimplifiedServiceGroupMessageSource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.context.MessageSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.HierarchicalMessageSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Conditional(DWSimplifiedModeCondition.class)
@Configuration
@AutoConfigureBefore(value= MessageSourceAutoConfiguration.class)
@ConditionalOnClass(value= DWSimplifiedApplicationMessageSource.class)
@ConditionalOnMissingBean(name="messageSource", search= SearchStrategy.CURRENT)
public class DWSimplifiedMessageSourceAutoConfiguration {

	@Bean
	@ConfigurationProperties(prefix= "spring.messages")
	public MessageSourceProperties messageSourceProperties() {
		return new MessageSourceProperties();
	}
	
	@Bean("messageSource")
    public MessageSource messageSource() {
		// Inside a @Configuration class this call goes through the container, so it returns the
		// bound messageSourceProperties bean rather than a fresh unbound object.
		MessageSourceProperties springMessageSourceProperties = messageSourceProperties();
		String baseName = springMessageSourceProperties.getBasename().get(0);
		String[] extraBaseNames = null;
		// Only the first basename entry is used: it is split on commas and each piece trimmed, so
		// " a, b" becomes ["a","b"]; when it has no text, null is passed to the application
		// source.
		if( StringUtils.hasText(springMessageSourceProperties.getBasename().get(0)) ) {
			extraBaseNames = StringUtils.commaDelimitedListToStringArray(springMessageSourceProperties.getBasename().get(0));
			for(int i=0; i<extraBaseNames.length; i++) {
				extraBaseNames[i] = extraBaseNames[i].trim();
			}
		}

		MessageSource applicationMessageSource = new DWSimplifiedApplicationMessageSource(extraBaseNames);
		
		// 服务组资源以应用资源作为上层
		HierarchicalMessageSource groupMessageSource = new DWSimplifiedServiceGroupMessageSource();
		groupMessageSource.setParentMessageSource(applicationMessageSource);

		DWApplicationMessageResourceBundleUtils.setMessageSource(applicationMessageSource);
		
		return groupMessageSource;
    }

}
