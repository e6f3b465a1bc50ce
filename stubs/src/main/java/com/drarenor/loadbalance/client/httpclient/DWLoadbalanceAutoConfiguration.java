// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): its own registration of the route planner and
// the main-exec wrapper factory that the EAI callback client (DWEAICallbackFuse) and the DW HTTP client look up by name.
package com.drarenor.loadbalance.client.httpclient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DWLoadbalanceAutoConfiguration {

    @Bean("dwDefaultReRoutePlanner")
    public DWDefaultHttpLoadbalanceRoute dwDefaultReRoutePlanner() {
        return new DWDefaultHttpLoadbalanceRoute();
    }

    @Bean("dwDefaultMainExecWrapperFactory")
    public DWMainExecWrapperFactory dwDefaultMainExecWrapperFactory() {
        return new DWMainExecWrapperFactory();
    }
}
