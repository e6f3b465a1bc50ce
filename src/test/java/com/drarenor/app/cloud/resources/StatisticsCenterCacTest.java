/*
 * Starts the web program on its configured port against local IAM and CAC servers and a freshly
 * built dap_cac database, then calls it over HTTP with two tokens. The system properties must be
 * set in setUp, before the context is loaded for the first test. Each test grants in CAC what its
 * own caller needs.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.CacStandIn;
import standin.IamStandIn;

/**
 * The web program with CAC, the cloud authorization center (the stand-in), in the extension layer "cac"
 * (database dap_cac): under the CAC profile 087's CacFilter lets a user's call through only once CAC
 * says that the user bought the app (goods code app1, the system property appName); the app share-cost
 * export by product type holds the costs of each cloud and area and the tenant counts that each cloud's
 * CAC tells for the month.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class StatisticsCenterCacTest {

    private static IamStandIn iam;
    private static CacStandIn cac;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a port, which the program learns through the iamUrl
        // properties below; om-token is the admin of tenant 99990000, user-token is u1 of t1, and
        // app1 is named Invoicing for t1.
        iam = new IamStandIn(0);
        iam.addToken("om-token", "admin", "99990000");
        iam.addToken("user-token", "u1", "t1");
        iam.addApp("app1", "Invoicing", "t1");
        // CAC listens on a fixed port and no URL for it is set here, so 18190 must be free when
        // the tests run.
        cac = new CacStandIn(18190);
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("iamAzureProdUrl", iam.getUrl());
        System.setProperty("appName", "app1");
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "cac");
        CloudResourcesTestSupport.createDatabase("dap_cac", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql",
                "sql/crusc_cost_accounting.sql");
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        cac.close();
    }

    @Test
    void aUsersCallIsRefusedUntilTheUserHasBoughtTheApp() throws Exception {
        HttpRequest execute = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/restful/service/CloudResources/DWMockService/execute"))
                .header("token", "user-token").POST(HttpRequest.BodyPublishers.ofString("{\"parameters\":{}}")).build();
        HttpResponse<String> refused = HttpClient.newHttpClient().send(execute, HttpResponse.BodyHandlers.ofString());
        // CAC answered with status 200 but holds no grant yet, so the filter refuses with 401,
        // code 10802 and a message that names the tenant, user and app.
        assertEquals(401, refused.statusCode());
        assertEquals("10802", JsonPath.read(refused.body(), "$.errorCode"));
        assertEquals("CAC Unauthorized(tenantId: t1, userId: u1, appName: app1) - CAC Status: 200", JsonPath.read(refused.body(), "$.errorMessage"));

        // The same request is sent again once u1 of t1 holds app1.
        cac.grant("t1", "u1", "app1");
        HttpResponse<String> allowed = HttpClient.newHttpClient().send(execute, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, allowed.statusCode(), allowed.body());
    }

    @Test
    void theShareCostExportByProductTypeHoldsEachCloudsCostsAndTenantCounts() throws Exception {
        // The export is itself a user call through the same filter, so the admin of tenant
        // 99990000 needs a grant too.
        cac.grant("99990000", "admin", "app1");
        // Costs for the month asked: 5 on Aliyun production and 1.5 on Huawei Cloud test, so the
        // total is 6.5.
        CloudResourcesTestSupport.update("dap_cac", "INSERT INTO crusc_isv_resources_cost_usage_details (year, month, cloud, area, tenantId, appId, cost)"
                + " VALUES (2024, 6, 'aliyun', 'prod', 't1', 'app1', 5), (2024, 6, 'huawei', 'test', 't1', 'app1', 1.5)");
        cac.count("2024-06", "app1", 3, 5, 8, 2);
        // The previous month's counts of 99 must not show up, since only the later month is asked
        // for.
        cac.count("2024-05", "app1", 99, 99, 99, 99);
        try (XSSFWorkbook report = new XSSFWorkbook(new ByteArrayInputStream(CloudResourcesTestSupport.download(port, "om-token",
                "IOMCostAccountingSummaryListReportService/getAppShareCostByProductTypeExcel", "{\"params\":{\"year\":2024,\"month\":6}}")))) {
            Row titles = report.getSheetAt(0).getRow(0);
            Row app1 = report.getSheetAt(0).getRow(1);
            assertEquals("Invoicing(app1)", app1.getCell(0).getStringCellValue());
            Map<String, Double> cells = new HashMap<>();
            // Cells from column 3 on are keyed by their titles, so the checks hold whatever the
            // column order; titles with two spaces are matched as they stand.
            for (int i = 3; i < titles.getLastCellNum(); i++) {
                cells.put(titles.getCell(i).getStringCellValue(), app1.getCell(i).getNumericCellValue());
            }
            assertEquals(6.5, cells.get("Total cost"));
            assertEquals(5.0, cells.get("Aliyun production"));
            assertEquals(1.5, cells.get("Huawei Cloud test"));
            assertEquals(3.0, cells.get("Aliyun production  Tenants"), "the counts of the month asked");
            assertEquals(8.0, cells.get("Azure production  Users"));
        }
    }
}
