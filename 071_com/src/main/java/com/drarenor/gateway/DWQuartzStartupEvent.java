/*
 * Starts the Quartz scheduler singleton from a Spring Boot command-line runner, only when it is
 * called with arguments that differ from the application's own startup arguments and whose first
 * argument is "run", ignoring case.
 */
package com.drarenor.gateway;

import com.drarenor.app.schedule.quartz.DWQuartz;

import java.util.Arrays;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;

public class DWQuartzStartupEvent implements CommandLineRunner, Ordered {


    /**
     * Holds the startup arguments, which run compares against to skip the boot-time invocation.
     */
    private ApplicationArguments applicationArguments;

    public DWQuartzStartupEvent(ApplicationArguments applicationArguments) {
        this.applicationArguments = applicationArguments;
    }

    @Override
    public void run(String... strings) throws Exception {

        // 參數與應用程式啟動參數相同時略過
        if (Arrays.equals(strings, this.applicationArguments.getSourceArgs())) {
            return;
        }
        // 非實際執行
        if (!"run".equalsIgnoreCase(strings[0])) {
            return;
        }

        //啟動quartz
        DWQuartz.getInstance().startup();
    }

    @Override
    public int getOrder() {
        // Under Ordered, lower values run earlier, so this runs after runners with an order below
        // 100.
        return 100;
    }
}
