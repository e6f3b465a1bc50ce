/*
 * Registers the schedule service bean and, through a DWServiceCommonsProvider, lists it for the
 * service container under the group "DWSys". Both maps use that one key: one maps it to the
 * interface, the other to the interface-implementation pairing.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.commons.config.DWServiceCommonsProvider;
import com.drarenor.dwapi.dwsys.service.IScheduleService;
import com.drarenor.dwapi.dwsys.service.impl.ScheduleService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DWSysServiceConfiguration {

    /**
     * The explicit name makes the bean "ScheduleService" rather than the default
     * "scheduleService".
     */
    @Bean("ScheduleService")
    public IScheduleService scheduleService() {
        return new ScheduleService();
    }

    /**
     * The container serves the schedule service as group DWSys (the platform's system module), as
     * the schedule re-run and the distributed scheduler call it.
     */
    @Bean
    public DWServiceCommonsProvider dwSysServiceCommonsProvider() {
        return new DWServiceCommonsProvider() {
            @Override
            public Map<String, List<Class<?>>> getInterfaceServices() {
                // singletonMap and singletonList are immutable, so consumers cannot add groups or
                // services to these results.
                return Collections.singletonMap("DWSys", Collections.singletonList(IScheduleService.class));
            }

            @Override
            public Map<String, List<DWServiceInfo>> getImplementServices() {
                return Collections.singletonMap("DWSys",
                        Collections.singletonList(new DWServiceInfo("DWSys", IScheduleService.class, ScheduleService.class)));
            }
        };
    }
}
