/*
 * Registers two Gson deserializers with DWGsonProvider so that JSON can be read into TimePeriod
 * and UsageCalculatorCycleType values. The time-period deserializer maps each registered type
 * constant to a concrete period class, and the four mappings are added here. Both deserializers
 * are also returned as beans so other code can inject them.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.UsageCalculatorCycleType;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.UsageCalculatorCycleTypeDeserializer;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.RangeTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriodDeserializer;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearTimePeriod;
import com.drarenor.app.json.gson.DWGsonProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TimePeriodConfiguration {

    @Bean
    public TimePeriodDeserializer timePeriodDeserializer(){
        TimePeriodDeserializer timePeriodDeserializer = new TimePeriodDeserializer();

        // All four type mappings are added within this method, so they are in place before the
        // bean is handed to the container.
        DWGsonProvider.registerTypeAdapter(TimePeriod.class, timePeriodDeserializer);

        // == on 日期2017-01-01 ==
        timePeriodDeserializer.register(DateTimePeriod.TYPE_DAILY,DateTimePeriod.class);
        // == between 日期2017-01-01 ~ 2017-12-31 ==
        timePeriodDeserializer.register(RangeTimePeriod.TYPE_RANGE,RangeTimePeriod.class);
        // == in 月份2017-01 ==
        timePeriodDeserializer.register(YearMonthTimePeriod.TYPE_MONTH,YearMonthTimePeriod.class);
        // == in 年度2017 ==
        timePeriodDeserializer.register(YearTimePeriod.TYPE_YEAR,YearTimePeriod.class);

        return timePeriodDeserializer;
    }

    /**
     * The usage pre-calculator's cycle type ({@code IUsagePreCalculatorService}), read by its "id".
     */
    @Bean
    public UsageCalculatorCycleTypeDeserializer usageCalculatorCycleTypeDeserializer() {
        // Needs no further setup here; registering it sends UsageCalculatorCycleType values
        // through this deserializer.
        UsageCalculatorCycleTypeDeserializer deserializer = new UsageCalculatorCycleTypeDeserializer();
        DWGsonProvider.registerTypeAdapter(UsageCalculatorCycleType.class, deserializer);
        return deserializer;
    }
}
