/*
 * When DWMqEnableCondition matches, this configuration builds the MQ client bean "dw-mq" from
 * environment properties and the container context. It also builds a startup event bean that
 * receives that client together with the application arguments. The DependsOn list makes Spring
 * initialize the named service-client, context-utils and JSON-config beans before these two.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.condition.DWMqEnableCondition;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.serviceclient.mq.DWMq;
import com.drarenor.app.serviceclient.mq.DWMqInfo;
import com.drarenor.app.serviceclient.mq.DWMqStartupEvent;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationArguments;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/* default settings
   dwMqProtocol=http
*/
@Configuration
@Conditional(DWMqEnableCondition.class)
@DependsOn({"serviceclientConfigProvider",
        "serviceclientErrorResultProvider",
        "serviceclientRemoveContext",
        "serviceclientServiceProvider",
        "serviceclientSpringContextProvider",
        "dw-spring-context-utils",
        "dw-json-config"
})
public class DWMqAutoConfiguration {
    @Bean(name = "dw-mq")
    public DWMq mq(Environment environment, @Qualifier("DWContainerContext") DWContainerContext containerContext) {
        String appId = environment.getProperty("appId");
        String basic = environment.getProperty("dwMqBasic");
        // Only the protocol has a default ("http"); appId, basic, host and port are null when
        // their properties are absent and are passed on unchanged.
        String protocol = environment.getProperty("dwMqProtocol", "http");
        String host = environment.getProperty("dwMqHost");
        String port = environment.getProperty("dwMqPort");
        DWMqInfo dwMqInfo = new DWMqInfo(basic, protocol, host, port);
        return new DWMq(containerContext, appId, dwMqInfo);
    }

    // DWMq is initialized when the program is run again with the argument "run".
    @Bean
    public DWMqStartupEvent mqStartupEvent(@Qualifier("dw-mq") DWMq mq, ApplicationArguments applicationArguments) {
        // The qualifier injects the same "dw-mq" instance built above, so the event and the
        // container share one client.
        return new DWMqStartupEvent(mq, applicationArguments);
    }
}
