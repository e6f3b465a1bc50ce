/*
 * Tests the statistics center's schedules through the running program with its scheduler on. setUp
 * points it at IamStandIn and EaiCrossStandIn and rebuilds dap_crjobs from the rdbms, schedule,
 * Quartz and indicator scripts, plus the tables of indicator 36-es in area test. Tests post a job
 * to IUsageIndicatorService and read the schedule and Quartz trigger rows with select; runNow then
 * fires the schedule and polls dw_schedule_record until the run ends. Other tests check the
 * anomaly report, a rerun's link back, the operator-only result service and the event log that a
 * call sends to LMC. tearDown waits for running jobs to finish before it closes the servers and
 * drops the test tables.
 */
package com.drarenor.app.cloud.resources.service.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import standin.EaiCrossStandIn;
import standin.IamStandIn;

/**
 * The statistics center's jobs in the web program with its scheduler on (extension layer "crjobs",
 * database dap_crjobs with the schedule tables): a schedule that IUsageIndicatorService adds is a
 * Quartz schedule whose run calls the job service's executeJob and is recorded; the center's
 * listener links a rerun; each service call is metered to LMC (the stand-in).
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class StatisticsCenterJobsTest {

    /**
     * Server URL without a database; the code appends dap_crjobs where it needs that database.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    static IamStandIn iam;
    static EaiCrossStandIn lmc;

    @LocalServerPort
    int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        // The admin token of tenant 99990000, the tenant the LMC event log is expected to carry.
        iam.addToken("northwind-token", "admin", "99990000");
        // Receives the event logs that the program uploads, which aLWith getEventLogs exposes to
        // the metering test.
        lmc = new EaiCrossStandIn(0);
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("lmcUrl", lmc.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "crjobs");
        // The database is dropped and created again, so each run starts without schedules or
        // records from an earlier run.
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS dap_crjobs");
            c.createStatement().execute("CREATE DATABASE dap_crjobs");
            c.setCatalog("dap_crjobs");
            for (String sql : Arrays.asList("sql/dw_rdbms.sql", "sql/dw_schedule.sql", "sql/dw_schedule_quartz.sql",
                    "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql", "sql/crusc_cost_accounting.sql")) {
                ScriptUtils.executeSqlScript(c, new EncodedResource(new ClassPathResource(sql)), false, false,
                        new String[] {"--", "#"}, ";", "/*", "*/");
            }
            // the tables of indicator 36-es in area test (so that it is not suspended) with their DAO metadata
            for (String sql : Arrays.asList(
                    "CREATE TABLE details_data_center_es_storage_test (callerAppId VARCHAR(64), createTime DATETIME, storageSize DECIMAL(20,6))",
                    "CREATE TABLE stats_data_center_es_storage_test (tenantId VARCHAR(64), appId VARCHAR(64), usageDate VARCHAR(8), usageAmount DECIMAL(20,6))",
                    "INSERT INTO dw_rdbms_tables (table_name) VALUES ('details_data_center_es_storage_test'), ('stats_data_center_es_storage_test')",
                    "INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SEQ) VALUES"
                            + " ('details_data_center_es_storage_test', 'callerAppId', 'varchar', 'N', 'Y', 1), ('details_data_center_es_storage_test', 'createTime', 'datetime', 'N', 'Y', 2),"
                            + " ('details_data_center_es_storage_test', 'storageSize', 'decimal', 'N', 'Y', 3), ('stats_data_center_es_storage_test', 'tenantId', 'varchar', 'N', 'Y', 1),"
                            + " ('stats_data_center_es_storage_test', 'appId', 'varchar', 'N', 'Y', 2), ('stats_data_center_es_storage_test', 'usageDate', 'varchar', 'N', 'Y', 3),"
                            + " ('stats_data_center_es_storage_test', 'usageAmount', 'decimal', 'N', 'Y', 4)")) {
                // The raw tables and their rows in dw_rdbms_tables and dw_rdbms_fields give
                // indicator 36-es in area test both its data tables and the DAO metadata that
                // describes them.
                c.createStatement().execute(sql);
            }
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        DWScheduleContext scheduleContext = SpringContextUtils.getBean(DWScheduleContext.BEAN_NAME);
        // Polls until the scheduler has no running job, so no job still uses IAM, LMC or the test
        // tables when they go away below.
        while (!scheduleContext.getScheduler().getCurrentlyExecutingJobs().isEmpty()) {
            Thread.sleep(100);
        }
        iam.close();
        lmc.close();
        // the validator looks for the indicators' tables in every database of the server
        try (Connection c = DriverManager.getConnection(DB + "dap_crjobs", "root", "")) {
            // Dropped at the end because, per the note above, these tables would otherwise be
            // found when other tests validate the indicators.
            c.createStatement().execute("DROP TABLE details_data_center_es_storage_test, stats_data_center_es_storage_test");
        }
    }

    DocumentContext post(String path, String body) throws Exception {
        // Every service call here goes with the admin token.
        return CloudResourcesTestSupport.call(port, "northwind-token", path, body);
    }

    /** Runs the schedule's Quartz job now; returns its finished record {execute_id, execute_status, message, job_name}. */
    static String[] runNow(String scheduleId) throws Exception {
        DWScheduleContext scheduleContext = SpringContextUtils.getBean(DWScheduleContext.BEAN_NAME);
        // executeSchedule must answer true; the second argument is the schedule id followed by
        // "(0)".
        assertEquals(true, scheduleContext.executeSchedule(scheduleId, scheduleId + "(0)"));
        long deadline = System.currentTimeMillis() + 30000;
        String[] record;
        // Polls every 300 ms for up to 30 s for a record of this schedule with an end_time, i.e. a
        // finished run. select returns only the first such row.
        while ((record = select("SELECT execute_id, execute_status, message, job_name FROM dw_schedule_record WHERE schedule_id = ? AND end_time IS NOT NULL", scheduleId)) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        // If the deadline passes without a finished record, the test fails here with the schedule
        // id.
        assertNotNull(record, "no finished run of " + scheduleId);
        return record;
    }

    /**
     * Binds the single ? to value and returns the first row's columns as strings, or null when
     * there is no row.
     */
    static String[] select(String sql, String value) throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "dap_crjobs", "root", "");
                PreparedStatement query = c.prepareStatement(sql)) {
            query.setString(1, value);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                // The array is sized from the result's column count, so its order follows the
                // SELECT list.
                String[] values = new String[row.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.getString(i + 1);
                }
                return values;
            }
        }
    }

    @Test
    void aCollectJobIsAScheduleOfTheSchedulerThatRunsTheCollectorJob() throws Exception {
        // The first post creates the collect schedule; the second one below must replace it rather
        // than add another.
        post("IUsageIndicatorService/postCollectJob", "{\"id\":\"36-es\"}");
        // posted again, the schedule takes the place of the one before
        DocumentContext answer = post("IUsageIndicatorService/postCollectJob", "{\"id\":\"36-es\"}");
        // The answer reports success per indicator and area: here indicator 36-es in area test.
        assertEquals(true, answer.read("$.response.data['success info']['36-es'].test.result"));
        // The schedule id is built from the job kind, area and indicator: "coll", "test" and
        // "36-es".
        assertEquals("IStandardCollectorJob", select("SELECT job_name FROM dw_schedule WHERE schedule_id = ?", "sch-coll-test-36-es")[0]);
        // The Quartz trigger group is the schedule id; the cron fires at second 0, minute 7 of
        // every hour.
        assertEquals("0 7 */1 * * ?", select("SELECT CRON_EXPRESSION FROM QRTZ_CRON_TRIGGERS WHERE TRIGGER_GROUP = ?", "sch-coll-test-36-es")[0]);

        String[] run = runNow("sch-coll-test-36-es");
        // The record's job_name shows that the schedule ran the collector job.
        assertEquals("IStandardCollectorJob", run[3]);
        // the collector asked the indicator's details URL, which nothing serves
        assertEquals("error", run[1]);
        // The run fails with "Connection refused", and that message is stored in the record.
        assertEquals("Connection refused", run[2]);
        // the run is listed under its schedule type's name (the one the failure mail gives)
        DocumentContext records = post("IOMScheduleService/getRecordList", "{\"params\":{\"executeId\":\"" + run[0] + "\"}}");
        // The record list, looked up by execute id, names the run by its schedule type,
        // "Collection".
        assertEquals("Collection", records.read("$.response.data[0].typeName"), records.jsonString());
    }

    @Test
    void aCalculateJobRunsTheCalculatorJob() throws Exception {
        post("IUsageIndicatorService/postCalculateJob", "{\"id\":\"36-es\"}");
        // The calculate schedule fires daily at 00:42:00.
        assertEquals("00 42 00 * * ?", select("SELECT CRON_EXPRESSION FROM QRTZ_CRON_TRIGGERS WHERE TRIGGER_GROUP = ?", "sch-cal-test-36-es")[0]);
        String[] run = runNow("sch-cal-test-36-es");
        assertEquals("IStandardCalculatorJob", run[3]);
        assertEquals("completed", run[1], run[2]);
        // The details table is empty, so the calculator completes with 0 rows calculated.
        assertTrue(run[2].contains("Calculate row count: 0"), run[2]);
    }

    @Test
    void theAnomalyReportCountsADayWithACalculateRunAsDone() throws Exception {
        // A completed calculate record is inserted directly, without a run.
        CloudResourcesTestSupport.update("dap_crjobs", "INSERT INTO dw_schedule_record (execute_id, schedule_id, execute_status) VALUES (?, ?, ?)",
                "20240305004200000", "sch-cal-test-36-es", "completed");
        // The report for 2024 month 3 lists, per indicator, job kind and area, the days without a
        // run.
        DocumentContext report = post("IUsageIndicatorService/postAnomalyDetection", "{\"year\":2024,\"month\":3}");
        List<String> missing = report.read("$.response.data['36-es']['計算']['not exist days'].test");
        // The day named by the leading digits of the inserted execute id counts as done, while the
        // day before stays missing.
        assertTrue(missing.contains("20240304") && !missing.contains("20240305"), missing.toString());
    }

    @Test
    void theUsageAmountCheckingJobChecksTheMonthsQuotas() throws Exception {
        // The schedule id ends in "all" rather than an indicator, since this job covers a whole
        // area.
        post("IUsageIndicatorService/postUsageAmountCheckingJob", "{\"area\":\"test\",\"time\":\"00,09,00\"}");
        String[] run = runNow("sch-chkua-test-all");
        assertEquals("IUsageAmountCheckingJob", run[3]);
        assertEquals("completed", run[1], run[2]);
        // The completed run's message reports the checking times for area test.
        assertTrue(run[2].contains("Area=test Checking time(ms) map"), run[2]);
    }

    @Test
    void aRerunRunsTheRecordedRunAgainThroughTheDWSysScheduleServiceLinkedBack() throws Exception {
        post("IUsageIndicatorService/postClearJob", "{\"id\":\"36-es\"}");
        String[] first = runNow("sch-clear-test-36-es");
        // The rerun is asked for by the execute id of the finished first run.
        DocumentContext answer = post("IOMScheduleService/postRerun", "{\"params\":{\"executeId\":\"" + first[0] + "\"}}");
        assertEquals(true, answer.read("$.response.success"), answer.jsonString());
        assertEquals(true, answer.read("$.response.data['re-run result']"));

        // the center's listener writes the rerun's execute id and status into the record it repeats
        long deadline = System.currentTimeMillis() + 30000;
        String[] link;
        // Polls for up to 30 s until the listener has filled rerun_execute_id in the first record;
        // link holds that id and the rerun's status.
        while ((link = select("SELECT rerun_execute_id, rerun_execute_status FROM dw_schedule_record WHERE execute_id = ?", first[0]))[0] == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        // Reads the rerun's own record through the linked execute id.
        String[] second = select("SELECT execute_status, job_name FROM dw_schedule_record WHERE execute_id = ?", link[0]);
        // The status copied into the first record must equal the rerun's own status.
        assertEquals(second[0], link[1]);
        assertEquals("IClearExpiredDataTask", second[1]);
    }

    @Test
    void theClearJobsScheduleRowsAreForTheOperatorOnlyAndNotForAnAnonymousCaller() throws Exception {
        // Posting the clear job again replaces its schedule, so one schedule row remains even
        // though the rerun test posted it too.
        post("IUsageIndicatorService/postClearJob", "{\"id\":\"36-es\"}");
        String path = "/restful/service/CloudResources/IClearExpiredDataTask/result";
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString("{\"queryInfo\":{}}")).build(), HttpResponse.BodyHandlers.ofString());
        // Without a token the result service answers 401.
        assertEquals(401, anonymous.statusCode(), anonymous.body());
        // With the operator token the same call returns exactly one dw_schedule row, the clear
        // job's schedule.
        assertEquals(1, (int) post("IClearExpiredDataTask/result", "{\"queryInfo\":{}}").read("$.response.dw_schedule.length()"));
    }

    @Test
    void aServiceCallIsMeteredToLmc() throws Exception {
        post("IUsageIndicatorService/getCloudInfo", "{\"cloud\":\"aliyun\"}");
        long deadline = System.currentTimeMillis() + 10000;
        String url = "/restful/service/CloudResources/IUsageIndicatorService/getCloudInfo";
        // The upload to LMC happens after the call returns, so the test polls for up to 10 s,
        // every 200 ms, for a log whose body holds the called URL.
        while (lmc.getEventLogs().stream().noneMatch(log -> log.body().contains(url)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        EaiCrossStandIn.Exchange upload = lmc.getEventLogs().stream().filter(log -> log.body().contains(url)).findFirst().orElseThrow();
        // The event logs are posted in batches to this LMC path.
        assertEquals("/api/lmc/v1/eventlog/batch/save", upload.uri());
        DocumentContext eventLog = JsonPath.parse(upload.body());
        // The first log entry carries the caller's tenant (the token's 99990000), the source
        // CloudResources and the HTTP method.
        assertEquals("99990000", eventLog.read("$[0].tenantId"));
        assertEquals("CloudResources", eventLog.read("$[0].eventSource"));
        assertEquals("POST", eventLog.read("$[0].method"));
    }
}
