package com.drarenor.app.autoconfigure;

import com.drarenor.app.data.DWDataSetSerializer;
import com.drarenor.app.service.DWFileSerializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 載入 Spring Configuration Serializer
 */
@DependsOn({"jsonRequestContextProvider", "dw-spring-context-utils","dw-json-config"})
@Configuration
public class SerializerAutoConfiguration {

    // The explicit dependency on dw-json-config ensures the static JSON settings are populated
    // before this serializer is built.
    @Bean(name = "DWFileSerializer")
    public DWFileSerializer dwfileSerializer(){
        return new DWFileSerializer();
    }

    /**
     * DWDataSet parameters and results of service calls in their JSON form, the data set's source
     * map.
     */
    @Bean(name = "DWDataSetSerializer")
    public DWDataSetSerializer dwDataSetSerializer() {
        return new DWDataSetSerializer();
    }

}
