// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): its own registration of
// the access settings, bound from aiready.* (aiready.call-mode: how remote calls are made, e.g. "e10"),
// and of the component's remote call (RemoteCallSelector).
package com.drarenor.aiready.component.config;

import com.drarenor.aiready.component.service.RemoteCallSelector;
import com.drarenor.aiready.component.service.RemoteCallService;

import org.springframework.beans.factory.ObjectProvider;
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

    @Bean
    public RemoteCallSelector remoteCallSelector(ObjectProvider<RemoteCallService> remoteCallServices) {
        return new RemoteCallSelector(remoteCallServices);
    }
}
