package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.dwapi.dwsys.service.IScheduleService;
import com.drarenor.dwapi.dwsys.service.impl.ScheduleService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DWSysServiceConfiguration {

    /**
     * Named explicitly so it can be looked up by the name ScheduleService rather than the method
     * name.
     */
    @Bean("ScheduleService")
    public IScheduleService scheduleService() {
        return new ScheduleService();
    }
}
