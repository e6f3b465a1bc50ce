/*
 * Seeds dap_usagequery through plain SQL with indicator 51-emc-email, its parent, support area,
 * details and stats info, four stats rows and a unit cost. The tests then check the query, report,
 * invocation, data-management and unit services through raw HTTP. call() folds the HTTP status and
 * the JSON body into one document so a test can assert on both, while post() keeps the raw bytes
 * for workbook answers. Every email figure checked leaves out the sms row of app2, amount 11,
 * which shares stats_emc_usage. The last test calls the unit utilities in-process, and several
 * tests add their own detail rows to the shared database.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageUnitUtils;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.IamStandIn;

/**
 * The usage statistics queries of the operators (OM) over the stats rows of the built-in indicator
 * 51-emc-email, through the web program (extension layer "usagequery", database dap_usagequery): the
 * indicator is set in the database (visible, in aliyun prod, charged by time, its ISV's unit cost of
 * the month), its stats rows are put in stats_emc_usage beside a row of 51-emc-sms that shares the table.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class UsageStatsQueryTest {

    /**
     * One database name used for creation in setUp and for every update() and row query.
     */
    private static final String DB = "dap_usagequery";
    /**
     * Service path prefix; post() appends service and method, e.g.
     * IOMUsageStatsListQueryService/get.
     */
    private static final String SERVICE = "/restful/service/CloudResources/";
    private static IamStandIn iam;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("operator-token", "admin", "99990000");
        iam.addToken("t1-token", "u1", "t1");
        // app1 belongs to t1 and app2 to t2; the names come back as appName, and the tenant split
        // is what drops app2 from t1's invocation counts.
        iam.addApp("app1", "Invoicing", "t1");
        iam.addApp("app2", "Payroll", "t2");
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "usagequery");
        CloudResourcesTestSupport.createDatabase(DB, "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql",
                "sql/crusc_usage_tables.sql", "sql/crusc_cost_accounting.sql");
        // The parent row "51", named EMC, which the email indicator below names as parent.
        update("INSERT INTO crusc_indicator_info (id, name, visible, virtually) VALUES (?, ?, 1, 0)", "51", "EMC");
        // owner emc-isv ties this indicator to the cost row of that ISV inserted at the end of
        // setUp.
        update("INSERT INTO crusc_indicator_info (id, name, seq, type, unit, visible, parent, owner, virtually) VALUES (?, ?, 110, ?, ?, 1, ?, ?, 0)",
                "51-emc-email", "EMC E-Mail", UsageType.RUNTIME_TIME, "time", "51", "emc-isv");
        // The cost row below repeats this indicator, cloud, area and chargeUnit.
        update("INSERT INTO crusc_indicator_support_areas (indicatorId, cloud, area, chargeUnit) VALUES (?, ?, ?, ?)", "51-emc-email", "aliyun", "prod", "time");
        update("INSERT INTO crusc_indicator_ds_details_info (indicatorId, tableName, consumerAppIdColumnName, isUsageAmountPerRow, usageDateTimeColumnName)"
                + " VALUES (?, ?, ?, 1, ?)", "51-emc-email", "details_emc_usage", "appId", "sendingTime");
        update("INSERT INTO crusc_indicator_ds_stats_info (indicatorId, tableName) VALUES (?, ?)", "51-emc-email", "stats_emc_usage");
        String stats = "INSERT INTO stats_emc_usage (tenantId, appId, usageDate, type, callTenantId, usageAmount) VALUES (?, ?, ?, ?, ?, ?)";
        // Email stats: t1/app1 has 5 and 7 on two days and t2/app2 has 3; app2's sms row (11) sits
        // in the same table but is left out of every email figure below.
        update(stats, "t1", "app1", "20240315", "email", "ct1", 5);
        update(stats, "t1", "app1", "20240316", "email", "ct1", 7);
        update(stats, "t2", "app2", "20240315", "email", "ct2", 3);
        update(stats, "t2", "app2", "20240315", "sms", "ct2", 11);
        // Unit cost 0.5 for the month queried, so a month's cost is usage × 0.5, e.g. 12 gives
        // 6.0.
        update("INSERT INTO crusc_isv_cost_management (isv, year, month, indicatorId, cloud, area, chargeUnit, unitCost) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "emc-isv", 2024, 3, "51-emc-email", "aliyun", "prod", "time", new BigDecimal("0.5"));
    }

    @AfterAll
    static void tearDown() {
        iam.close();
    }

    private static void update(String sql, Object... parameters) throws Exception {
        CloudResourcesTestSupport.update(DB, sql, parameters);
    }

    /**
     * Raw POST carrying the token header; the body stays as bytes so that callers can parse either
     * JSON or a workbook.
     */
    private HttpResponse<byte[]> post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + SERVICE + path))
                .header("token", "operator-token").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * @return the answer's status under "http" and its JSON under "$"
     */
    private DocumentContext call(String path, String body) throws Exception {
        HttpResponse<byte[]> answer = post(path, body);
        // The body is spliced in unchanged, so paths read the answer under $.$. and the status at
        // $.http; an answer that is not JSON makes this parse fail.
        return JsonPath.parse("{\"http\":" + answer.statusCode() + ",\"$\":" + new String(answer.body(), "UTF-8") + "}");
    }

    @Test
    void queriesAnswerTheEmailStatsOfADayAndOfAMonth() throws Exception {
        DocumentContext day = call("IOMUsageStatsListQueryService/get",
                "{\"params\":{\"timePeriod\":{\"type\":\"date\",\"date\":\"20240315\"},\"pageSize\":10}}");
        // Only the two email rows of the day, t1 before t2, each with its app name registered on
        // iam in setUp.
        assertEquals(List.of("t1", "t2"), day.read("$.$.response.data[*].tenantId", List.class));
        assertEquals(List.of(5.0, 3.0), day.read("$.$.response.data[*].usageAmount", List.class));
        assertEquals(List.of("ct1", "ct2"), day.read("$.$.response.data[*].callTenantId", List.class));
        assertEquals(List.of("Invoicing", "Payroll"), day.read("$.$.response.data[*].appName", List.class));

        DocumentContext month = call("IOMUsageStatsListQueryService/getMonth", "{\"year\":2024,\"month\":3,\"params\":{\"pageSize\":10}}");
        // Month sums per row: app1 5 + 7 = 12, app2 3.
        assertEquals(List.of(12.0, 3.0), month.read("$.$.response.data[*].usageAmount", List.class));
        // Cost is amount × 0.5: 12 gives 6.0 and 3 gives 1.5.
        assertEquals(List.of(6.0, 1.5), month.read("$.$.response.data[*].cost", List.class));

        DocumentContext overview = call("IOMUsageStatsOverviewQueryService/getMonth", "{\"year\":2024,\"month\":3,\"params\":{\"pageSize\":10}}");
        assertEquals(List.of("51-emc-email"), overview.read("$.$.response.data[*].indicatorId", List.class));
        // 5 + 7 + 3 = 15 for the month, without the sms 11.
        assertEquals(15.0, overview.read("$.$.response.data[0].usageAmount", Double.class));

        DocumentContext days = call("IOMUsageStatsTimeGroupQueryService/getMonth", "{\"indicatorId\":\"51-emc-email\",\"year\":2024,\"month\":3,\"params\":{}}");
        // One group per day of the month, 31 in all, so days without stats are included.
        assertEquals(31, (int) days.read("$.$.response.data.length()"));
        // 5 + 3 = 8 for the 15th, email rows only.
        assertEquals(List.of(8.0), days.read("$.$.response.data[?(@.timeGroupValue == '20240315')].usageAmount", List.class));
        assertEquals(List.of(7.0), days.read("$.$.response.data[?(@.timeGroupValue == '20240316')].usageAmount", List.class));
    }

    @Test
    void theServiceCallsOfAnIsvsAppsAreCountedByPathForADay() throws Exception {
        // For the day asked, app1 calls at 10:00:00 and 23:59:59 and app2 calls once; app1's third
        // call at 00:00:00 falls on the next day.
        update("INSERT INTO details_general_service_invocations (sysId, eventSource, method, requestUrl, invokeTime) VALUES"
                + " ('app1', 'c1', 'POST', '/api/orders/7', '2024-03-05 10:00:00'), ('app1', 'c1', 'POST', '/api/orders/8', '2024-03-05 23:59:59'),"
                + " ('app1', 'c1', 'POST', '/api/orders/8', '2024-03-06 00:00:00'), ('app2', 'c1', 'POST', '/api/orders/7', '2024-03-05 10:00:00')");
        // %s takes the cloud; the path template {id} matches both /api/orders/7 and /api/orders/8,
        // so app1's two calls that day count under one path.
        String day = "{\"tenantId\":\"t1\",\"invocationDate\":\"2024-03-05\",\"cloud\":\"%s\",\"area\":\"prod\","
                + "\"appInvocations\":[{\"urls\":[{\"method\":\"POST\",\"path\":\"/api/orders/{id}\"}]}]}";
        DocumentContext calls = call("IISVStatisticsInvocationService/postAssignDay", "{\"params\":" + String.format(day, "aliyun") + "}");
        assertEquals(List.of("app1"), calls.read("$.$.response.data[*].appId", List.class), "app2 is another tenant's");
        // 2 is app1's two calls within the day.
        assertEquals(List.of(2), calls.read("$.$.response.data[*].invocationTimes", List.class));

        // the day asked of huawei, whose statistics center is this program, through the cross-cloud service
        System.setProperty("cruscHuaweiUrl", "http://127.0.0.1:" + port);
        // Both properties point the cross-cloud request back at this same server and the same iam,
        // so the remote answer is counted from the same rows.
        System.setProperty("iamHuaweiProdUrl", iam.getUrl());
        try {
            DocumentContext huawei = call("IISVStatisticsInvocationCrossCloudService/postAssignDay",
                    "{\"params\":{\"cloud\":\"huawei\",\"area\":\"prod\",\"invocationParams\":" + String.format(day, "huawei") + "}}");
            // The same two calls, expected here as 2.0 where the local answer gave the integer 2.
            assertEquals(List.of(2.0), huawei.read("$.$.response.data[*].invocationTimes", List.class), huawei.jsonString());
            // every cloud and area (no cloud given): each cloud's own counts, azure not reached
            DocumentContext all = call("IISVStatisticsInvocationService/postAssignDay", "{\"params\":" + String.format(day, "") + "}");
            // Each cloud answers in its own entry, in this order.
            assertEquals(List.of("aliyun", "huawei"), all.read("$.$.response.data[*].cloud", List.class), all.jsonString());
            // One count reads as an integer and the other as a double, so both are mapped to
            // double before comparing.
            assertEquals(List.of(2.0, 2.0), all.<List<Number>>read("$.$.response.data[*].invocationTimes").stream().map(Number::doubleValue).toList());
        } finally {
            // Cleared in finally so the cross-cloud URLs do not reach tests that run later in this
            // JVM.
            System.clearProperty("cruscHuaweiUrl");
            System.clearProperty("iamHuaweiProdUrl");
        }
    }

    @Test
    void theServiceCallsOfADayAreCountedPerPathIntoAWorkbookAndClearedOnceExpired() throws Exception {
        // Today in yyyyMMdd; today's row is not yet expired, so it must survive the clearing at
        // the end.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // %s is the table suffix: empty for the prod table, _test for the test area's table.
        String details = "INSERT INTO details_general_service_invocations%s (sysId, eventSource, method, requestUrl, usageDate) VALUES (?, ?, ?, ?, ?)";
        // On the day asked, prod holds two POST /api/users calls by app1 and one GET by app2;
        // today's lmc call and the _test row fall outside the request.
        update(String.format(details, ""), "app1", "iam", "POST", "/api/users", "20240307");
        update(String.format(details, ""), "app1", "iam", "POST", "/api/users", "20240307");
        update(String.format(details, ""), "app2", "iam", "GET", "/api/users", "20240307");
        update(String.format(details, ""), "app1", "lmc", "POST", "/api/logs", today);
        update(String.format(details, "_test"), "app1", "lmc", "POST", "/api/logs", "20240307");
        // Relative to the working directory; the workbook path the service answers is deleted
        // afterwards, and File.delete removes the folder and its parent only when empty, returning
        // false otherwise without failing the test.
        Path folder = Files.createDirectories(Path.of("platform/log"));
        DocumentContext counts = call("IGeneralServiceInvocationService/getStatistics", "{\"params\":{\"usageDate\":\"20240307\",\"area\":\"prod\"}}");
        Path excel = Path.of(counts.read("$.$.response.data.excel", String.class));
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(excel))) {
            // One row: app1's two POST calls to /api/users grouped together.
            assertEquals(1, (int) counts.read("$.$.response.data['data size']"), "GET calls are left out");
            // Row 1 holds the path in column 1 and its count, 2, in column 3.
            assertEquals("/api/users", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals(2.0, workbook.getSheetAt(0).getRow(1).getCell(3).getNumericCellValue());
        } finally {
            Files.delete(excel);
            folder.toFile().delete();
            folder.getParent().toFile().delete();
        }

        DocumentContext cleared = call("IOMDataManagement/clearExpiredData", "{\"dataType\":\"11-event-log\"}");
        // The three prod rows and the one _test row of the old day make 4; today's row stays, as
        // the next query confirms.
        assertEquals(4, (int) cleared.read("$.$.response.data['11-event-log']"), "3 in prod and 1 in test");
        assertEquals(List.of(today), CloudResourcesTestSupport.rows(DB, "SELECT usageDate FROM details_general_service_invocations WHERE usageDate IS NOT NULL"));
    }

    @Test
    void theExampleProviderPagesItsDetailsAndSumsADayPerAppCallerAndTenant() throws Exception {
        // For app1: caller c1 has 100 and 50 within the day and c2 has 7 within it, while c1's 999
        // lands at midnight of the next day.
        String details = "INSERT INTO example_usage_details (appId, callerAppId, tenantId, fileSize, uploadTime) VALUES (?, ?, ?, ?, ?)";
        update(details, "app1", "c1", "t1", 100, "2024-03-10 08:00:00");
        update(details, "app1", "c1", "t1", 50, "2024-03-10 23:59:59");
        update(details, "app1", "c2", "t1", 7, "2024-03-10 12:00:00");
        update(details, "app1", "c1", "t1", 999, "2024-03-11 00:00:00");
        // Filtering on app1 and c1 matches 100, 50 and 999, so rowCount is 3, and page 2 of size 2
        // holds only the third, 999.
        DocumentContext page = call("IUsageDetailsQueryService/get", "{\"query\":{\"pageNumber\":2,\"pageSize\":2,\"condition\":{\"appId\":\"app1\",\"consumerId\":\"c1\"}}}");
        assertEquals(3, (int) page.read("$.$.response.rowCount"));
        assertEquals(List.of(999), page.read("$.$.response.data[*].fileSize", List.class));

        DocumentContext day = call("IUsagePreCalculatorService/post", "{\"params\":{\"cycleType\":{\"id\":\"daily\",\"usageDate\":\"2024-03-10\"}}}");
        // Daily sums per caller: c1 100 + 50 = 150 and c2 7; the 999 falls outside the day.
        assertEquals(List.of("c1", "c2"), day.read("$.$.response.data[*].callerAppid", List.class));
        assertEquals(List.of(150, 7), day.read("$.$.response.data[*].usageAmount", List.class));
        DocumentContext monthly = call("IUsagePreCalculatorService/post", "{\"params\":{\"cycleType\":{\"id\":\"monthly\",\"usageDate\":\"2024-03\"}}}");
        // Any cycleType other than daily is answered with this error message.
        assertEquals("This Calculator is only support cycleType = daily", monthly.read("$.$.errorMessage"));
    }

    @Test
    void listReportIsAnExcelDownloadWithTheRows() throws Exception {
        HttpResponse<byte[]> answer = post("IOMUsageStatsListReportService/getExcel",
                "{\"params\":{\"timePeriod\":{\"type\":\"date\",\"date\":\"20240315\"}}}");
        assertEquals(200, answer.statusCode());
        // The filename carries the period's first and last second in yyMMddHHmmss.
        assertEquals("attachment;filename=resource-usage-240315000000-240315235959.xlsx",
                answer.headers().firstValue("Content-disposition").orElse(null));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(answer.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means rows 0 to 2: the first row plus the two
            // email rows of the day.
            assertEquals(2, sheet.getLastRowNum());
            // Column 2 ends with the tenant id in parentheses.
            assertTrue(sheet.getRow(1).getCell(2).getStringCellValue().endsWith("(t1)"));
            assertEquals("51-emc-email - EMC E-Mail", sheet.getRow(1).getCell(6).getStringCellValue());
            // Column 8 holds the amounts of t1 (5) and t2 (3).
            assertEquals(5.0, sheet.getRow(1).getCell(8).getNumericCellValue());
            assertEquals(3.0, sheet.getRow(2).getCell(8).getNumericCellValue());
        }
    }

    @Test
    void emptyOrMalformedTimePeriodAnswersTheTimePeriodError() throws Exception {
        DocumentContext empty = call("IOMUsageStatsListQueryService/get", "{\"params\":{\"timePeriod\":{\"type\":\"date\",\"date\":\"\"}}}");
        // A bad time period answers HTTP 500 with a message naming the period type and the rule
        // broken.
        assertEquals(500, (int) empty.read("$.http"));
        assertEquals("Time period(type=date) is not valid: date= is not yyyyMMdd", empty.read("$.$.errorMessage"));
        DocumentContext malformed = call("IOMUsageStatsOverviewQueryService/get",
                "{\"params\":{\"timePeriod\":{\"type\":\"month\",\"year\":2024,\"month\":13}}}");
        // Month 13 is outside 1 to 12.
        assertEquals("Time period(type=month) is not valid: year=2024, month=13 (month is 1 to 12)", malformed.read("$.$.errorMessage"));
    }

    @Test
    void unitsConvertWithinTheirSeriesOnly() throws Exception {
        DocumentContext bytes = call("IOMBaseDataService/getUsageUnitConvertStatus", "{\"source\":\"byte\",\"target\":\"gigabyte\"}");
        assertTrue(bytes.read("$.$.response.success", Boolean.class));
        // The source's whole series is listed, from byte upward.
        assertEquals(List.of("byte", "kilobyte", "megabyte", "gigabyte"), bytes.read("$.$.response.data.sourceSeriesList", List.class));
        DocumentContext times = call("IOMBaseDataService/getUsageUnitConvertStatus", "{\"source\":\"time\",\"target\":\"byte\"}");
        // time and byte lie in different series, so no conversion is offered.
        assertEquals(false, times.read("$.$.response.success", Boolean.class));

        // Steps of 1024: 3145728 / 1024 / 1024 = 3 megabytes, and 3 × 1024 = 3072 kilobytes.
        assertEquals(new BigDecimal(3), UsageUnitUtils.convertAmount("byte", new BigDecimal(3145728), "megabyte"));
        assertEquals(new BigDecimal(3072), UsageUnitUtils.convertAmount("megabyte", new BigDecimal(3), "kilobyte"));
        // 1.3 × 1024 = 1331.2 comes back as 1331; BigDecimal equals also compares scale, so the
        // result must have scale 0.
        assertEquals(new BigDecimal(1331), UsageUnitUtils.convertAmount("megabyte", new BigDecimal("1.3"), "kilobyte"));
        // 172800 / 86400 = 2 days.
        assertEquals(new BigDecimal(2), UsageUnitUtils.convertAmount("second", new BigDecimal(172800), "day"));
        // No shared series, so 5 comes back unchanged.
        assertEquals(new BigDecimal(5), UsageUnitUtils.convertAmount("time", new BigDecimal(5), "byte"));

        // the shown unit of a row (dap.cloud-resource.usage.auto-convert-unit): the largest one that keeps the amount at 1 or more
        StandardUsageIndicator storage = new StandardUsageIndicator("x-storage", "storage", UsageType.STORAGE);
        storage.setUsageUnit("byte");
        // A mutable copy, since Map.of is immutable and the utility writes indicatorUnit,
        // usageAmount and oldUsageAmount into the row.
        Map<String, Object> row = new HashMap<>(Map.of("usageAmount", new BigDecimal(1572864), "indicatorUnit", "byte"));
        UsageDataUtils.convertUnitAndAmountValue(storage, List.of(row));
        // 1572864 / 1048576 = 1.5 megabytes; in gigabytes the amount would drop below 1, so
        // megabyte is the largest unit that keeps it at 1 or more.
        assertEquals("megabyte", row.get("indicatorUnit"));
        // Two decimals, "1.50", since equals compares scale as well as value.
        assertEquals(new BigDecimal("1.50"), row.get("usageAmount"));
        // The original byte amount is kept under oldUsageAmount.
        assertEquals(new BigDecimal(1572864), row.get("oldUsageAmount"));
    }
}
