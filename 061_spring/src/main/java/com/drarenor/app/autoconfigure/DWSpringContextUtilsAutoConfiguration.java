package com.drarenor.app.autoconfigure;

import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * Defines SpringContextUtils as the bean "dw-spring-context-utils", which the other
 * auto-configurations name in their @DependsOn so that the static context holder is filled first.
 */
@AutoConfiguration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class DWSpringContextUtilsAutoConfiguration {

    @Bean(name = "dw-spring-context-utils")
    public static SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }
}
