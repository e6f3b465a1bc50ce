/*
 * Runs the web application as the master and starts a second JVM of the same entry point as its
 * worker, both against a local Redis and MariaDB. A static setup registers a token with the iam
 * server, sets the system properties for simplified mode and the dmaster layer, and creates one
 * database per node. The test writes the worker's layer file, launches the process and waits for
 * its /eai endpoint. It then adds a schedule at the master over HTTP and waits for the worker's
 * database to record a completed run.
 */
package com.drarenor.app.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.IamStandIn;

/**
 * The distributed scheduler (Redis 127.0.0.1:6379): the web program as master (extension layer
 * "dmaster") and a second web program as its worker (another process with its own layer), which
 * takes its name and database from the master; a schedule added at the master's DWSys
 * schedule service is handed to the worker, which runs it.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class DistributedScheduleTest {

    static IamStandIn iam;
    /**
     * The field is static so tearDown can stop the process even if the test fails after starting
     * it; it stays null if the test never gets that far.
     */
    static Process worker;

    @LocalServerPort
    int port;

    @TempDir
    Path layer;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("dist-token", "admin", "99990000");
        System.setProperty("iamUrl", iam.getUrl());
        // These system properties must be in place before the Spring context reads them; the
        // worker gets its own values on its command line instead.
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "dmaster");
        // Both nodes get the same schema: the main tables, the schedule and Quartz tables, and the
        // indicator and sync tables.
        for (String database : new String[] {"dap_dmaster", "dap_dworker"}) {
            CloudResourcesTestSupport.createDatabase(database, "sql/dw_rdbms.sql", "sql/dw_schedule.sql", "sql/dw_schedule_quartz.sql",
                    "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (worker != null) {
            worker.destroy();
            worker.waitFor(30, TimeUnit.SECONDS);
        }
        iam.close();
    }

    @Test
    void theMasterHandsAScheduleToItsWorkerWhichRunsIt() throws Exception {
        int workerPort;
        // Port 0 lets the OS pick a free port; the socket is closed at once and only its number is
        // passed on to the worker.
        try (ServerSocket socket = new ServerSocket(0)) {
            workerPort = socket.getLocalPort();
        }
        // the worker's extension layer "dworker": its port, database and master
        Files.writeString(layer.resolve("application_dworker.properties"), String.join("\n", "serverPort=" + workerPort,
                "dbUrl=jdbc:mariadb://127.0.0.1:3306/dap_dworker", "dbEnabled=true", "scheduleEnabled=true",
                "scheduleEmailTypeOfConnection=0", "iamUrl=" + iam.getUrl(), "distributedScheduleEnable=true",
                "distributedScheduleWorker=true", "distributedScheduleMasterUrl=http://127.0.0.1:" + port));
        // The layer directory comes first on the classpath so the worker finds
        // application_dworker.properties; its output goes to the log file named in the failure
        // message below.
        worker = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Ddap.enableSimplifiedMode=true", "-Ddap.app.extension.layers=dworker",
                "-cp", layer + File.pathSeparator + System.getProperty("java.class.path"), StatisticsCenterEntryPoint.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/distributed-worker.log")).start();
        HttpClient http = HttpClient.newHttpClient();
        long deadline = System.currentTimeMillis() + 120000;
        // Polls every 500 ms for up to 120 seconds, failing early if the process has died.
        while (!workerAnswers(http, workerPort)) {
            assertTrue(worker.isAlive() && System.currentTimeMillis() < deadline, "the worker did not start (target/distributed-worker.log)");
            Thread.sleep(500);
        }

        // The schedule fires 3 seconds from now, written in the yyyyMMdd HHmmss form that
        // assign_time uses.
        String at = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(System.currentTimeMillis() + 3000));
        HttpRequest add = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/restful/service/DWSys/IScheduleService/addSchedule"))
                .header("token", "dist-token").POST(HttpRequest.BodyPublishers.ofString("{\"paramMap\":{\"schedule_id\":\"dist-1\","
                        + "\"schedule_name\":\"dist\",\"schedule_type\":\"1\",\"assign_time\":\"" + at + "\",\"job_name\":\"ITestJob\","
                        + "\"module_name\":\"CloudResources\",\"enable_status\":\"Y\"}}")).build();
        String answer = http.send(add, HttpResponse.BodyHandlers.ofString()).body();
        // The master's reply holds a result for the worker under the key
        // DWQuartz::worker::dworker; the whole answer serves as the failure message.
        assertEquals(true, JsonPath.read(answer, "$.response['DWQuartz::worker::dworker'].response"), answer);
        // The run is recorded in the worker's database, dap_dworker, and the query matches only a
        // finished row, one whose end_time is set.
        assertEquals("completed", CloudResourcesTestSupport.awaitValue("dap_dworker",
                "SELECT execute_status FROM dw_schedule_record WHERE schedule_id = ? AND end_time IS NOT NULL", "dist-1"));
    }

    static boolean workerAnswers(HttpClient http, int workerPort) {
        try {
            return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + workerPort + "/eai")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception notYet) {
            // Any failure, such as a refused connection while the worker is still starting, counts
            // as not ready yet.
            return false;
        }
    }
}
