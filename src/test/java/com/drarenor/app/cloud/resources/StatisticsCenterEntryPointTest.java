/*
 * Starts the whole web program on a fixed port, with its logging system, IAM address, EAI/ESP
 * addresses and the extension layer "webtest" taken from system properties set before the context
 * starts. It then drives the program over plain HTTP. Static setup recreates the MariaDB database
 * dap_web and inserts one uniquely named user. The call helper wraps each HTTP status and JSON
 * body into one document for JsonPath assertions. The two local servers, iam and cross, answer
 * token checks and carry the EAI traffic. Some tests also read their recorded calls and callbacks.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.log.spring.DWLog4J2LoggingSystem;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.util.StreamUtils;

import standin.EaiCrossStandIn;
import standin.IamStandIn;

/**
 * The web program as it starts (its settings in simplified mode, 056's logging system as the README's
 * ESP diagnostics start it, the gateway filters, the statistics center's beans), on a free port
 * (extension layer "webtest"); IAM is the stand-in, the DAO reads the program's MariaDB schema.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class StatisticsCenterEntryPointTest {

    /**
     * A random name lets the anonymous query assert on this run's row among whatever user_info
     * holds.
     */
    private static final String USER = "user-" + UUID.randomUUID();
    private static IamStandIn iam;
    private static EaiCrossStandIn cross;

    @LocalServerPort
    private int port;

    @TempDir
    static Path logs;

    @BeforeAll
    static void setUp() throws Exception {
        // These properties must exist before the Spring context is built for the first test
        // instance, which happens after this static method, so the logging system and the log file
        // paths are all read from here.
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, DWLog4J2LoggingSystem.class.getName());
        System.setProperty("espDapLogFile", logs.resolve("esp-dap.log").toString());
        System.setProperty("dapLogFile", logs.resolve("dap-eai.log").toString());
        // Two tokens are registered: "user-token" for user u1 in tenant t1, and "northwind-token"
        // for admin. The diagnostics tests expect only the latter's tenant to be admitted.
        iam = new IamStandIn(0);
        iam.addToken("user-token", "u1", "t1");
        iam.addToken("northwind-token", "admin", "99990000");
        System.setProperty("iamUrl", iam.getUrl());
        cross = new EaiCrossStandIn(0);
        // ESP calls go to the same cross server as EAI calls, under the path /CROSS/RESTful.
        System.setProperty("espUrl", cross.getUrl() + "/CROSS/RESTful");
        System.setProperty("eaiUrl", cross.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "webtest");
        // The connection has no default database, so dap_web can be dropped and recreated and
        // every run starts from empty tables.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS dap_web");
            statement.execute("CREATE DATABASE dap_web");
            statement.execute("USE dap_web");
            // user_info.sql is sent as one statement through execute. The other scripts go through
            // ScriptUtils, which splits a script into its separate statements.
            statement.execute(StreamUtils.copyToString(new ClassPathResource("sql/user_info.sql").getInputStream(), StandardCharsets.UTF_8));
            for (String schema : new String[] { "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql" }) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource(schema));
            }
        }
        // update binds USER to the single "?", so every SQL string passed to it must have exactly
        // one parameter.
        update("INSERT INTO user_info (username, tenantsid) VALUES (?, 1)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        update("DELETE FROM user_info WHERE username = ?");
        iam.close();
        cross.close();
    }

    /**
     * A new connection to dap_web is opened for each statement, and parameter 1 is always USER.
     */
    private static void update(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dap_web", "root", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, USER);
            statement.executeUpdate();
        }
    }

    /**
     * @return the answer's status and, under "$", its JSON
     */
    private DocumentContext call(String method, String path, String token, String body) throws Exception {
        // A null body sends a request without a body, as the GET diagnostics calls do.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            // Authentication travels in a header named "token". The diagnostics calls instead pass
            // it as a query parameter with a null token here.
            request.header("token", token);
        }
        HttpResponse<String> answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The status goes under "http" and the raw body under a key named "$", so "$.http" is the
        // HTTP status and "$.$.x" is field x of the answer. The body must itself be JSON, or this
        // parse fails.
        return JsonPath.parse("{\"http\":" + answer.statusCode() + ",\"$\":" + answer.body() + "}");
    }

    @Test
    void anonymousServiceCallAnswersTheUserNamesInTheStandardResult() throws Exception {
        DocumentContext answer = call("POST", "/restful/service/CloudResources/IBDAOTestService/getUserInfo", null, "{}");
        assertEquals(200, (int) answer.read("$.http"));
        // The first status is the HTTP one; the second is the status field inside the standard
        // result.
        assertEquals(200, (int) answer.read("$.$.status"));
        assertTrue(answer.read("$.$.response.data[*].username", List.class).contains(USER));
    }

    @Test
    void unknownMethodAnswersMethodNotFoundInTheStandardErrorOutput() throws Exception {
        DocumentContext answer = call("POST", "/restful/service/CloudResources/IBDAOTestService/getNobody", null, "{}");
        // An unknown method of a known service gives HTTP 500 with error code "11005" and source
        // "DAP" in the body.
        assertEquals(500, (int) answer.read("$.http"));
        assertEquals("11005", answer.read("$.$.errorCode"));
        assertEquals("DAP", answer.read("$.$.sourceId"));
    }

    @Test
    void nonAnonymousMethodNeedsATokenThatIamKnows() throws Exception {
        String execute = "/restful/service/CloudResources/DWMockService/execute";
        // Three steps on the same method: no token gives 401 with code 10901, a token IAM does not
        // know gives 401 with 10902, and a registered token gives 200 with that token's user in
        // the profile.
        DocumentContext answer = call("POST", execute, null, "{\"parameters\":{}}");
        assertEquals(401, (int) answer.read("$.http"));
        assertEquals("10901", answer.read("$.$.errorCode"));
        answer = call("POST", execute, "made-up", "{\"parameters\":{}}");
        assertEquals(401, (int) answer.read("$.http"));
        assertEquals("10902", answer.read("$.$.errorCode"));
        answer = call("POST", execute, "user-token", "{\"parameters\":{}}");
        assertEquals(200, (int) answer.read("$.http"));
        assertEquals("u1", answer.read("$.$.profile.userId"));
    }

    @Test
    void espDiagnosticsAnswerTheNorthwindTenantOnly() throws Exception {
        // The admin tenant may read logger info and list files through either token form. With
        // user-token the same listing fails with HTTP 500.
        assertNotNull(call("GET", "/dwx-diagnostics/esp/loggerInfo?token=northwind-token", null, null).read("$.$['two loggers are equals?']"));
        assertNotNull(call("GET", "/dwx-diagnostics/esp/listFile", "northwind-token", null).read("$.$.data['target folder']"));
        assertEquals(500, (int) call("GET", "/dwx-diagnostics/esp/listFile", "user-token", null).read("$.http"));
    }

    @Test
    void espLoggerModeSwitchesBothDapLoggers() throws Exception {
        // Its answer is not checked; the logger mode switch below is called after it.
        call("POST", "/dwx-diagnostics/esp/initLogger?token=northwind-token", null, null);
        DocumentContext answer = call("PUT", "/dwx-diagnostics/esp/loggerMode?token=northwind-token&loggerMode=true", null, null);
        assertEquals(200, (int) answer.read("$.http"));
        assertTrue(answer.read("$.$['esp logger info'].isLoggerMode", Boolean.class));
        assertTrue(answer.read("$.$['dap eai logger info'].isLoggerMode", Boolean.class));
    }

    @Test
    void espDapLogFileIsAnalyzedByRequest() throws Exception {
        // Two lines for the same req_id r-1 should count as one request with two log entries in
        // the file's summary.
        Path file = Files.writeString(logs.resolve("esp-analyzed.log"),
                "[{\"req_id\":\"r-1\",\"logs\":[{\"state_code\":\"D00\",\"platform_time\":\"1700000000000\"}]}]\n"
                + "[{\"req_id\":\"r-1\",\"logs\":[{\"state_code\":\"019\",\"platform_time\":\"1700000000200\"}]}]\n");
        // folderName carries the absolute path of the file written above.
        DocumentContext answer = call("GET", "/dwx-diagnostics/esp/analyzeESPDapLogs?token=northwind-token&folderName=" + file, null, null);
        assertEquals(200, (int) answer.read("$.http"), answer.jsonString());
        assertEquals(1, (int) answer.read("$.$.data['total req count']"));
        assertEquals(2, (int) answer.read("$.$.data.fileInfoList[0].logCount"));
    }

    @Test
    void espDownloadServesAFileOfTheRunFolderOnly() throws Exception {
        // A file under target of the working folder is served. The same kind of file under the
        // temp folder is refused with HTTP 500.
        Path inside = Files.writeString(Files.createTempFile(Path.of("target").toAbsolutePath(), "esp-download", ".log"), "{\"a\":1}");
        Path outside = Files.writeString(logs.resolve("esp-download.log"), "{\"a\":2}");
        try {
            DocumentContext answer = call("GET", "/dwx-diagnostics/esp/download?token=northwind-token&fileName=" + inside, null, null);
            assertEquals(200, (int) answer.read("$.http"), answer.jsonString());
            assertEquals(1, (int) answer.read("$.$.a"));
            assertEquals(500, (int) call("GET", "/dwx-diagnostics/esp/download?token=northwind-token&fileName=" + outside, null, null).read("$.http"));
        } finally {
            // Only the file under target is deleted here; the other is removed with the temp
            // folder.
            Files.delete(inside);
        }
    }

    @Test
    void restfulStandardCallEchoesItsParameters() throws Exception {
        DocumentContext answer = call("POST", "/restful/standard/CloudResources/test", "user-token", "{\"params\":{\"a\":\"1\"}}");
        assertEquals(200, (int) answer.read("$.http"));
        assertEquals("1", answer.read("$.$.response.data.a"));
    }

    @Test
    void withBodiesLoggedABodyOutsideTheGatewayPathsStillReachesItsHandler() throws Exception {
        // The property is set for this test alone and cleared in finally so later tests run
        // without parameter logging.
        System.setProperty("dw.log.web.param-console.enable", "true");
        try {
            DocumentContext answer = call("POST", "/api/app/tenant/datasource/update", null,
                    "{\"params\":{\"appId\":\"CloudResources\",\"modules\":[\"*\"]}}");
            assertEquals(200, (int) answer.read("$.http"), answer.jsonString());
            assertEquals("done!", answer.read("$.$.response.message"));
        } finally {
            System.clearProperty("dw.log.web.param-console.enable");
        }
    }

    @Test
    void aServiceCallsAnEaiServiceThatTheEaiServerPassesToTheProgramsEai() throws Exception {
        // Routes the "crusc" traffic of the cross server back to this program, so the EAI call
        // leaves the program and comes back in.
        cross.route("crusc", "http://127.0.0.1:" + port);
        DocumentContext answer = call("POST", "/restful/service/CloudResources/ITestService/postEAIService", "northwind-token",
                "{\"serviceId\":\"falcon.test.001\",\"failed\":false,\"successReturnCodeFailed\":false}");
        assertEquals(200, (int) answer.read("$.http"));
        // The service answers the EAI reply as a JSON string, so the reply is parsed a second
        // time.
        DocumentContext eai = JsonPath.parse(answer.read("$.$.response", String.class));
        assertEquals("done", eai.read("$.std_data.execution.description"));
        assertEquals("dataValue2-1", eai.read("$.std_data.parameter.dataKey2-1"));
        // Proves the call went through the cross server, with the service id in its "digi-service"
        // header.
        assertTrue(cross.getCalls().stream().anyMatch(c -> c.headers().get("digi-service").contains("falcon.test.001")));
    }

    @Test
    void aFasyncChainThroughTheEaiServerEndsWithTheCallbackOfItsFirstCall() throws Exception {
        cross.route("crusc", "http://127.0.0.1:" + port);
        DocumentContext answer = call("POST", "/restful/service/CloudResources/ITestService/postEAIService", "northwind-token",
                "{\"serviceId\":\"falcon.test.async.00a\",\"failed\":false,\"successReturnCodeFailed\":false}");
        assertEquals("service-a", JsonPath.parse(answer.read("$.$.response", String.class)).read("$.std_data.execution.description"));
        // Waits up to 100 × 100 ms for three callbacks. The extra second afterwards lets a fourth,
        // unexpected callback arrive and fail the size check.
        for (int i = 0; i < 100 && cross.getCallbacks().size() < 3; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        // 00b's callback (00a1-callback) calls 00c, whose callback (00a2-callback) ends the chain, each past the caller's
        // token check; the chain's total result goes back once, as the callback of 00a
        List<String> bodies = cross.getCallbacks().stream().map(EaiCrossStandIn.Exchange::body).toList();
        assertEquals(3, bodies.size(), bodies.toString());
        assertTrue(bodies.get(0).contains("00b-key-1") && bodies.get(1).contains("00c-key-1")
                && bodies.get(2).contains("callback-a2 chainTotalResult"), bodies.toString());
    }

    @Test
    void diagnosticsScheduleInfoGivesTheRunningScheduleItsNextRunTime() throws Exception {
        String rss = "/restful/service/CloudResources/IRssTestService/";
        // The schedule runs every 60000 ms. The stop call sits in finally so the schedule does not
        // stay running for other tests.
        call("POST", rss + "startInvocationSchedule", "northwind-token", "{\"interval\":60000}");
        try {
            DocumentContext info = call("POST", rss + "getScheduleInfo", "northwind-token", "{}");
            assertEquals(true, info.read("$.$.response['invocation schedule']"));
            assertNotNull(info.read("$.$.response['next invocation time']"));
        } finally {
            call("POST", rss + "stopInvocationSchedule", "northwind-token", "{}");
        }
    }

    @Test
    void manualSubmitKeepsTheTrackingOfAnActivityWhoseTaskIsMissing() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dap_web", "root", "");
                Statement statement = connection.createStatement()) {
            // These te_ tables are created only here and are not dropped; the next run's setUp
            // drops the whole database.
            statement.execute("CREATE TABLE te_work_item (uid VARCHAR(64), activity_uid VARCHAR(64))");
            statement.execute("CREATE TABLE te_activity_instance (uid VARCHAR(64), task_uid VARCHAR(64), activity_code VARCHAR(64))");
            statement.execute("CREATE TABLE te_task_instance (uid VARCHAR(64), serial_number VARCHAR(64))");
            statement.execute("CREATE TABLE te_deliver_tracking (uid VARCHAR(64), serial_number VARCHAR(64), deliver_id VARCHAR(128),"
                    + " activity_uid VARCHAR(64), tenant_id VARCHAR(64), version INT, created_by VARCHAR(64), created_time DATETIME)");
            statement.execute("INSERT INTO te_work_item VALUES ('w1', 'a1')");
            // Activity a1 points to task "no-task", which has no row in te_task_instance. The
            // submit must still succeed and leave tracking row d1 in place.
            statement.execute("INSERT INTO te_activity_instance VALUES ('a1', 'no-task', 'act1')");
            statement.execute("INSERT INTO te_deliver_tracking (uid, activity_uid) VALUES ('d1', 'a1')");
            DocumentContext answer = call("POST", "/restful/service/CloudResources/ILogTestService/manualSubmitDataBatch", "user-token",
                    "{\"pRequest\":{\"data\":[{\"workitemId\":\"w1\"}]}}");
            assertEquals(200, (int) answer.read("$.http"), answer.jsonString());
            ResultSet rows = statement.executeQuery("SELECT uid FROM te_deliver_tracking WHERE activity_uid = 'a1'");
            assertTrue(rows.next());
            assertEquals("d1", rows.getString(1));
        }
    }
}
