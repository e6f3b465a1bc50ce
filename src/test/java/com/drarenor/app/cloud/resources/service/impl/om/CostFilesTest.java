/*
 * Tests cost accounting through the running web program on its defined port. setUp registers
 * tokens and an app with IamStandIn, opens DmcStandIn, points the program at both through system
 * properties and builds the dap_costfiles database. The export test seeds cost rows by SQL, calls
 * the report services with om-token and reads each returned workbook as text via workbook and
 * text. The import tests fill the myCost.xlsx ledger, upload it through the DMC client, post a
 * batch and check the counts, the failed-rows file and the stored rows. All tests share one
 * database, so rows that one test writes are still there for the others.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.dap.middleware.dmc.DMC;
import com.drarenor.dap.middleware.dmc.model.FileInfo;
import com.jayway.jsonpath.DocumentContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.DmcStandIn;
import standin.IamStandIn;

/**
 * The files of cost accounting: the cost summary exports filled from their templates, and the import of
 * cloud resources cost from a workbook kept in DMC, through the web program's service calls (extension
 * layer "costfiles", database dap_costfiles; IAM and DMC are the stand-ins).
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CostFilesTest {

    /**
     * Static because the static setUp and tearDown create and close it, outside any test instance.
     */
    private static IamStandIn iam;
    private static DmcStandIn dmc;

    @LocalServerPort
    private int port;

    /**
     * The program's own DMC client, used to upload filled ledgers and fetch the failed-rows file
     * by the id that postBatch answers.
     */
    @Autowired
    private DMC dmcClient;

    /**
     * The cost service bean, called directly to save a row outside a user's service call.
     */
    @Autowired
    private IOMISVCloudResourcesCostService costService;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        // om-token is the admin of tenant 99990000 and is used for every service call here;
        // isv-token is for user u3 in tenant isv-cost.
        iam.addToken("om-token", "admin", "99990000");
        iam.addToken("isv-token", "u3", "isv-cost");
        // Registers app3 as "Billing" for isv-cost; the exports show this name next to the app id.
        iam.addApp("app3", "Billing", "isv-cost");
        dmc = new DmcStandIn(0, "crusc", "secret");
        // The URLs, simplified mode and the extension layer go into system properties here, before
        // the Spring context starts for the first test.
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("dmcUrl", dmc.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "costfiles");
        // Builds dap_costfiles from the shipped scripts, including the cost accounting and cost
        // indicator tables that the tests below write and read.
        CloudResourcesTestSupport.createDatabase("dap_costfiles", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql",
                "sql/crusc_cost_accounting.sql", "sql/cost_indicator.sql");
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        dmc.close();
    }

    /**
     * Downloads the service answer as bytes with om-token and opens them as an xlsx workbook;
     * callers close it with try-with-resources.
     */
    private XSSFWorkbook workbook(String path, String body) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(CloudResourcesTestSupport.download(port, "om-token", path, body)));
    }

    /** The sheet's cells as text, row by row. */
    private static String text(XSSFSheet sheet) {
        StringBuilder text = new StringBuilder();
        // Each cell is formatted as it would display, then followed by "|", or by "\n" when it is
        // the row's last cell (getLastCellNum is one past the last index). Cells that were never
        // created are skipped, so a row's text can be shorter than the sheet suggests.
        sheet.forEach(row -> row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append(cell.getColumnIndex() == row.getLastCellNum() - 1 ? "\n" : "|")));
        return text.toString();
    }

    @Test
    void theCostSummaryIsExportedForAllCloudsOneCloudAndOneArea() throws Exception {
        // Four cloud cost rows for tenant isv-cost in month 5: the cloud totals are 100 + 7 = 107
        // for aliyun and 50 + 3 = 53 for huawei.
        CloudResourcesTestSupport.update("dap_costfiles", "INSERT INTO crusc_isv_cloud_resources_cost (isv, year, month, cloud, area, cost) VALUES "
                + "('isv-cost', 2024, 5, 'aliyun', 'prod', 100), ('isv-cost', 2024, 5, 'aliyun', 'test', 7), ('isv-cost', 2024, 5, 'huawei', 'prod', 50), "
                + "('isv-cost', 2024, 5, 'huawei', 'test', 3)");
        // Two usage-detail rows for app3 with costs 10 (aliyun prod) and 1 (huawei test); these
        // are the share costs that the exports add to the cloud costs.
        CloudResourcesTestSupport.update("dap_costfiles", "INSERT INTO crusc_isv_resources_cost_usage_details (year, month, cloud, area, tenantId, tenantType, "
                + "appId, resourceId, resourceName, resourceType, usageAmount, chargeUnit, unitCost, cost) VALUES (2024, 5, 'aliyun', 'prod', 'isv-cost', 1, 'app3', "
                + "'22-lmc-logs', 'Log storage', 2, 20, 'byte', 0.5, 10), (2024, 5, 'huawei', 'test', 'isv-cost', 1, 'app3', '22-lmc-logs', 'Log storage', 2, 2, "
                + "'byte', 0.5, 1)");
        // The request body; the %s slot takes extra filters such as a cloud or a cloud and area,
        // and an empty string means all clouds.
        String may = "{\"params\":{\"tenantId\":\"isv-cost\",\"year\":2024,\"month\":5%s}}";
        String report = "IOMCostAccountingAnalysisListReportService/";
        try (XSSFWorkbook all = workbook(report + "getResourceIndicatorDimensionExcel", String.format(may, ""))) {
            // Total 171 is the cloud costs 107 + 53 plus the shares 10 + 1 across all clouds and
            // areas.
            assertTrue(text(all.getSheetAt(0)).startsWith("Date|2024-5\nISV|isv-cost(isv-cost)\nTotal cost|171\n"), text(all.getSheetAt(0)));
            // Huawei's test area shows its cloud cost 3 and share 1; the codes are shown as
            // display names ("Huawei Cloud", "Test").
            assertTrue(text(all.getSheetAt(0)).contains("Huawei Cloud|Test|3|1\n"), text(all.getSheetAt(0)));
            // The detail sheet ends with the huawei usage row, where the app name comes from the
            // IAM app and charge unit 'byte' is shown as "B".
            assertTrue(text(all.getSheetAt(1)).endsWith("22-lmc-logs|Log storage|Huawei Cloud|Test|isv-cost|isv-cost|app3|Billing|1|0.5|B|2|1\n"),
                    text(all.getSheetAt(1)));
        }
        // Filtering by cloud aliyun switches to the app-dimension export.
        try (XSSFWorkbook cloud = workbook(report + "getResourceAppDimensionExcel", String.format(may, ",\"cloud\":\"aliyun\""))) {
            // For aliyun: cloud resources cost 100 + 7 = 107, share 10, total 117; by area, prod
            // has 100 with share 10 and test has 7 with share 0, since no usage row is in aliyun
            // test.
            assertTrue(text(cloud.getSheetAt(0)).endsWith("Cloud|Aliyun\nTotal cost|117\nCloud resources cost|107\nShare cost|10\n"
                    + "Area|Cloud resources cost|Share cost\nProduction|100|10\nTest|7|0\n"), text(cloud.getSheetAt(0)));
            assertTrue(text(cloud.getSheetAt(1)).contains("|app3|Billing|Aliyun|Production|22-lmc-logs|"), text(cloud.getSheetAt(1)));
        }
        try (XSSFWorkbook area = workbook(report + "getResourceAppDimensionExcel", String.format(may, ",\"cloud\":\"huawei\",\"area\":\"test\""))) {
            // Cloud huawei and area test narrow the totals to cost 3 plus share 1, so the total is
            // 4.
            assertTrue(text(area.getSheetAt(0)).endsWith("Cloud|Huawei Cloud\nTotal cost|4\nCloud resources cost|3\nShare cost|1\n"), text(area.getSheetAt(0)));
        }
    }

    @Test
    void aCostLedgerIsHandedOutFilledInAndImportedWithItsFailedRowsInDmc() throws Exception {
        String service = "IOMISVCloudResourcesCostService/";
        // postFile answers a file id for the ledger template, and getFile then downloads it by
        // that id.
        String fileId = CloudResourcesTestSupport.call(port, "om-token", service + "postFile", "{}").read("$.response");
        byte[] ledger = CloudResourcesTestSupport.download(port, "om-token", service + "getFile", "{\"fileId\":\"" + fileId + "\"}");
        // The handed-out ledger must match the myCost.xlsx resource byte for byte, so the tests
        // below can fill the same template.
        assertArrayEquals(getClass().getClassLoader().getResourceAsStream("myCost.xlsx").readAllBytes(), ledger);

        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(ledger))) {
            // Three data rows: the first two are valid, and the third names cloud "azure" in lower
            // case, which the import rejects.
            String[][] rows = {{"202406", "isv-cost", "Aliyun", "prod", "120.5", "June"}, {"202406", "isv-cost", "Huawei", "test", "30", ""},
                {"202406", "isv-cost", "azure", "prod", "9", "lower-case cloud"}};
            for (int i = 0; i < rows.length; i++) {
                // Row 0 is left for the template's header, so the data starts at row 1.
                XSSFRow row = workbook.getSheetAt(0).createRow(i + 1);
                for (int k = 0; k < rows[i].length; k++) {
                    row.createCell(k).setCellValue(rows[i][k]);
                }
            }
            workbook.write(filled);
        }
        FileInfo info = new FileInfo();
        info.setFileName("june.xlsx");
        // The filled workbook is uploaded to DMC under the name june.xlsx; postBatch is given only
        // its file id.
        DocumentContext batch = CloudResourcesTestSupport.call(port, "om-token", service + "postBatch",
                "{\"fileId\":\"" + dmcClient.upload(filled.toByteArray(), info).getId() + "\"}");
        // Two rows are imported and one fails; the JSON is printed if the count differs.
        assertEquals(2, (int) batch.read("$.response.data.successfulCount"), batch.jsonString());
        assertEquals(1, (int) batch.read("$.response.data.failedCount"));
        try (XSSFWorkbook failed = new XSSFWorkbook(new ByteArrayInputStream(dmcClient.download(batch.read("$.response.data.failedFileId"))))) {
            // The failed-rows file repeats the row with its original sheet index 3 and the reason
            // on the next line.
            assertTrue(text(failed.getSheetAt(0)).endsWith("|lower-case cloud|Org Row Index: 3\nCloud First letter cannot be lowercase\n"), text(failed.getSheetAt(0)));
        }
        // The stored costs come back with two decimals: "120.5" is saved as 120.50 and "30" as
        // 30.00.
        assertEquals(List.of("120.50", "30.00"), CloudResourcesTestSupport.rows("dap_costfiles",
                "SELECT cost FROM crusc_isv_cloud_resources_cost WHERE yearMonth = '202406' ORDER BY cost DESC"));
        // One history row records the file name, 2 successes, 1 failure and status "error" because
        // a row failed; july.xlsx from the other import test is deleted there, so this holds in
        // any test order.
        assertEquals(List.of("june.xlsx 2 1 error"), CloudResourcesTestSupport.rows("dap_costfiles",
                "SELECT CONCAT_WS(' ', fileName, successfulCount, failedCount, status) FROM crusc_isv_cr_cost_upload_history"));
    }

    @Test
    void aLedgerRowAfterAnEmptyRowIsImportedToo() throws Exception {
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook(getClass().getClassLoader().getResourceAsStream("myCost.xlsx"))) {
            // Rows 1 and 3 are filled and row 2 is left absent, so the import must read past an
            // empty row.
            for (int i : new int[] {1, 3}) {
                String[] cells = {"202407", "isv-cost", "Aliyun", i == 1 ? "prod" : "test", "5", ""};
                XSSFRow row = workbook.getSheetAt(0).createRow(i);
                for (int k = 0; k < cells.length; k++) {
                    row.createCell(k).setCellValue(cells[k]);
                }
            }
            workbook.write(filled);
        }
        FileInfo info = new FileInfo();
        info.setFileName("july.xlsx");
        DocumentContext batch = CloudResourcesTestSupport.call(port, "om-token", "IOMISVCloudResourcesCostService/postBatch",
                "{\"fileId\":\"" + dmcClient.upload(filled.toByteArray(), info).getId() + "\"}");
        // The history row for july.xlsx is removed so that the june test sees only its own history
        // row.
        CloudResourcesTestSupport.update("dap_costfiles", "DELETE FROM crusc_isv_cr_cost_upload_history WHERE fileName = 'july.xlsx'");
        // Both rows, prod and test, count as imported; the response is printed on failure.
        assertEquals(2, (int) batch.read("$.response.data.successfulCount"), batch.jsonString());
    }

    @Test
    void aLedgerRowIsSavedForTheIsvItNamesOutsideAUsersCall() throws Exception {
        // a row as the import saves it, by the program itself: the ledger has no tenant of its own
        DWDataSet dataSet = new DWDataSet();
        // The row carries year and month but no yearMonth, and no user profile is set.
        dataSet.newTable("crusc_isv_cloud_resources_cost").newRow().set("isv", "isv-cost").set("year", 2024).set("month", 8)
                .set("cloud", "Aliyun").set("area", "prod").set("cost", new BigDecimal("4"));
        assertTrue(costService.post(dataSet).isSuccess());
        // The query by yearMonth '202408' finds the row, so the save fills yearMonth from year
        // 2024 and month 8; the cost 4 is read back as "4.00".
        assertEquals(List.of("4.00"), CloudResourcesTestSupport.rows("dap_costfiles",
                "SELECT cost FROM crusc_isv_cloud_resources_cost WHERE yearMonth = '202408'"));
    }
}
