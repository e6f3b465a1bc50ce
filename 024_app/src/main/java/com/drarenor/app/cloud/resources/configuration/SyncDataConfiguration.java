/*
 * Loads all sync configurations at startup into infoList, which Lombok's @Data exposes with a
 * getter and setter. @DependsOn has the "dw-rdbMetadataLoader" bean created first.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.indicator.sync.DataSyncActuator;
import com.drarenor.app.cloud.resources.indicator.sync.SyncDataInfo;
import com.drarenor.app.cloud.resources.service.om.IOMUsageDetailsJdbcSyncService;

import java.util.List;

import jakarta.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Data
@Configuration
@DependsOn("dw-rdbMetadataLoader")
public class SyncDataConfiguration {

    private List<SyncDataInfo> infoList;

    @Autowired
    private DataSyncActuator syncActuator;

    @Autowired
    private IOMUsageDetailsJdbcSyncService jdbcSyncService;


    /**
     * Being static, this method lets Spring create the actuator without first building this
     * configuration, whose own syncActuator field is injected with that same bean.
     */
    @Bean(name = "dataSyncActuator")
    public static DataSyncActuator dataSyncActuator(){
        return new DataSyncActuator();
    }

    @PostConstruct
    public void init(){
        // Runs after field injection, so jdbcSyncService is already set when the configurations
        // are read.
        infoList = jdbcSyncService.getAllSyncConfigurations();
    }

}
