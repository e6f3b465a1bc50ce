/*
 * Starts the web application with the msched layer, in which data sources a and b each have their
 * own Quartz tables, and checks that each source's scheduler runs the schedule added to it. The
 * setup creates the main database dap_msched with the record tables, plus one Quartz-only database
 * per source. The test adds one schedule per source, then reads from dap_msched which scheduler
 * ran each one.
 */
package com.drarenor.app.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.service.DWServiceContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The web program's scheduler in multi-data-source mode (extension layer "msched": data sources
 * a and b, each with its Quartz tables in its own database): each data source's scheduler runs the
 * schedule added to it.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class MultiScheduleModeTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "msched");
        CloudResourcesTestSupport.createDatabase("dap_msched", "sql/dw_rdbms.sql", "sql/dw_schedule.sql",
                "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");
        CloudResourcesTestSupport.createDatabase("dap_msched_a", "sql/dw_schedule_quartz.sql");
        CloudResourcesTestSupport.createDatabase("dap_msched_b", "sql/dw_schedule_quartz.sql");
    }

    @Test
    void eachDataSourcesSchedulerRunsTheScheduleAddedToIt() throws Exception {
        // The profile is a mutable copy, since Map.of gives an immutable map.
        DWServiceContext.getContext().setProfile(new HashMap<>(Map.of("tenantSid", 99990000L, "userId", "admin")));
        // Both schedules fire 3 seconds from now.
        String at = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(System.currentTimeMillis() + 3000));
        for (String dataSource : new String[] {"a", "b"}) {
            Map<String, Object> schedule = new HashMap<>(Map.of("schedule_id", "multi-" + dataSource, "schedule_name", dataSource,
                    "schedule_type", "1", "assign_time", at, "job_name", "ITestJob", "module_name", "CloudResources", "enable_status", "Y"));
            // The map is converted to a Quartz schedule info and added to that data source's
            // context, which must return true.
            assertEquals(true, DWScheduleContext.getInstance(dataSource).addSchedule(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(schedule)));
        }
        for (String dataSource : new String[] {"a", "b"}) {
            // The records of both sources land in dap_msched; the executor column names the
            // scheduler that ran each one, for example DWQuartzScheduler_b for multi-b.
            assertEquals("DWQuartzScheduler_" + dataSource, CloudResourcesTestSupport.awaitValue("dap_msched",
                    "SELECT executor FROM dw_schedule_record WHERE schedule_id = ? AND end_time IS NOT NULL", "multi-" + dataSource));
        }
    }
}
