/*
 * Reads the data source name from a Quartz scheduler's job store by reflection. The StdScheduler
 * overload reads the private "sched" field and passes it to the QuartzScheduler overload. That
 * overload reads the private "resources" field, takes its job store and asks it for the data
 * source name.
 */
package com.drarenor.app.schedule.quartz.multi;

import java.lang.reflect.Field;

import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.spi.JobStore;

public class DataSourceProvider {

    public static String get(QuartzScheduler quartzScheduler)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = QuartzScheduler.class.getDeclaredField("resources");
        field.setAccessible(true);
        QuartzSchedulerResources quartzSchedulerResources = (QuartzSchedulerResources) field.get(quartzScheduler);
        JobStore jobStore = quartzSchedulerResources.getJobStore();
        // The job store must be a JDBC-backed JobStoreSupport; a RAMJobStore makes this cast throw
        // ClassCastException.
        JobStoreSupport jobStoreSupport = (JobStoreSupport) jobStore;
        String dataSource = jobStoreSupport.getDataSource();
        return dataSource;
    }

    public static String get(StdScheduler stdScheduler)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = StdScheduler.class.getDeclaredField("sched");
        field.setAccessible(true);
        QuartzScheduler quartzScheduler = (QuartzScheduler) field.get(stdScheduler);
        return get(quartzScheduler);
    }

}
