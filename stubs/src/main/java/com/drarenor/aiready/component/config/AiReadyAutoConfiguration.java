// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): its own registration of
// the access settings, bound from aiready.* (aiready.call-mode: how remote calls are made, e.g. "e10").
package com.drarenor.aiready.component.config;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class AiReadyAutoConfiguration {

    @Bean
    public AiReadyAccessProperty aiReadyAccessProperty(Environment environment) {
        return Binder.get(environment).bind("aiready", AiReadyAccessProperty.class).orElseGet(AiReadyAccessProperty::new);
    }
}
