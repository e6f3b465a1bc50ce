/*
 * Covers the statistics center's cost features through its service calls in the running web
 * program: monthly settlement and freezing, the ISV quota alarm mails, quota sync and checks,
 * cloud resources cost sharing, resource cost analysis, cost checks, and the cross-cloud balance
 * and hand-offs. Static setup registers IAM tokens and apps and points the program at the local
 * iam and emc servers. It builds database dap_cost and inserts usage rows for t1 (10 and 4) and t2
 * (7) in the month MARCH names. Every test calls services as the operator token through call,
 * which also requires a standard status of 200. All tests share the same database rows.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.EmcStandIn;
import standin.IamStandIn;

/**
 * Cost accounting, ISV quotas and alarms, the cross-cloud split, cloud resources cost and its share
 * among apps, the cost of all resources and cost checks of the statistics center, through its
 * service calls in the web program (extension layer "cost", database dap_cost; IAM and EMC are the
 * stand-ins). The usage is the log storage indicator's (sql/cost_indicator.sql): its monthly
 * maximum, at a unit cost of 0.5 and a selling price of 2.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CostAccountingTest {

    /**
     * The alarm usage row is dated today, unlike the fixed rows, so it falls in the period the
     * balance job evaluates.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static IamStandIn iam;
    private static EmcStandIn emc;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        // om-token is the operator for every call. isv-token's tenant "isv-cost" matches the isv
        // in MARCH and in the cloud resources rows. alarm-token's tenant is the ISV that gets the
        // quota.
        iam.addToken("om-token", "admin", "99990000");
        iam.addToken("alarm-token", "u2", "t-alarm");
        iam.addToken("isv-token", "u3", "isv-cost");
        // App names come from here. They appear as appName in resource lists and as
        // "Invoicing(app1)" in the report.
        iam.addApp("app1", "Invoicing", "t1");
        iam.addApp("app2", "Payroll", "t2");
        emc = new EmcStandIn(0);
        System.setProperty("iamUrl", iam.getUrl());
        // The second cloud's IAM address is the same server, so tokens signed in there are known
        // when this program acts as that cloud.
        System.setProperty("iamHuaweiProdUrl", iam.getUrl());
        System.setProperty("emcUrl", emc.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "cost");
        CloudResourcesTestSupport.createDatabase("dap_cost", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql",
                "sql/crusc_cost_accounting.sql", "sql/cost_indicator.sql");
        // t1 has two days, 10 and 4, so its monthly maximum is 10; t2's maximum is 7.
        update("INSERT INTO stats_lmc_logs (tenantId, appId, usageAmount, usageDate) VALUES ('t1', 'app1', 10, '2024-03-05'), "
                + "('t1', 'app1', 4, '2024-03-06'), ('t2', 'app2', 7, '2024-03-07')");
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        emc.close();
    }

    /**
     * Parameters bind to the "?" marks in order.
     */
    private static void update(String sql, Object... parameters) throws Exception {
        CloudResourcesTestSupport.update("dap_cost", sql, parameters);
    }

    /**
     * @return the standard result of the service call as the operator
     */
    private DocumentContext call(String service, String method, String body) throws Exception {
        DocumentContext result = CloudResourcesTestSupport.call(port, "om-token", service + "/" + method, body);
        // jsonString is the failure message, so a failing service shows its whole result.
        assertEquals(200, (int) result.read("$.status"), result.jsonString());
        return result;
    }

    /**
     * %s takes extra fields starting with a comma, or "" for none.
     */
    private static final String MARCH = "{\"params\":{\"isv\":\"isv-cost\",\"year\":2024,\"month\":3%s}}";

    private Map<String, Map<String, Object>> settledRowsByTenant() throws Exception {
        List<Map<String, Object>> rows = call("IOMCostAccountingService", "getList", String.format(MARCH, ",\"pageSize\":10")).read("$.response.data");
        // toMap throws on a duplicate key, so the list must hold exactly one row per tenant.
        return rows.stream().collect(Collectors.toMap(r -> (String) r.get("tenantId"), r -> r));
    }

    /**
     * Going through toString accepts any JSON number type. The callers compare with compareTo,
     * which ignores scale, so 5.0 equals 5.00.
     */
    private static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }

    @Test
    void aMonthIsPricedSettledListedAndItsCostPut() throws Exception {
        // The log indicator is chosen for the month before settlement so that settlement prices
        // it.
        call("IOMISVCostManagementService", "putYearMonthIndicatorList", String.format(MARCH, ",\"indicatorIdList\":[\"22-lmc-logs\"]"));
        DocumentContext settled = call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, ""));
        // Status 1 is the settled state; the frozen test reads 2 after freezing.
        assertEquals(1, (int) settled.read("$.response.data.status"));

        Map<String, Map<String, Object>> rows = settledRowsByTenant();
        // The monthly maximum times the unit cost: t1 is 10 × 0.5 = 5.00, and t2 is 7 × 0.5 =
        // 3.50.
        assertEquals(0, decimal(rows.get("t1").get("cost")).compareTo(new BigDecimal("5.00")), rows.toString());
        assertEquals(0, decimal(rows.get("t2").get("cost")).compareTo(new BigDecimal("3.50")), rows.toString());
        assertEquals("Log storage", rows.get("t1").get("indicatorName"));
        assertEquals("Aliyun", rows.get("t1").get("cloudName"));

        // The id is spliced in as a bare JSON number, and the reason is stored with the new cost.
        call("IOMCostAccountingService", "putCost", "{\"params\":{\"id\":" + rows.get("t1").get("id") + ",\"cost\":6.5,\"modifyReason\":\"discount\"}}");
        rows = settledRowsByTenant();
        assertEquals(0, decimal(rows.get("t1").get("cost")).compareTo(new BigDecimal("6.50")));
        assertEquals("discount", rows.get("t1").get("modifyReason"));
    }

    @Test
    void aFrozenMonthRefusesCostChangesAndSettlementUntilUnfrozen() throws Exception {
        call("IOMISVCostManagementService", "putYearMonthIndicatorList", String.format(MARCH, ",\"indicatorIdList\":[\"22-lmc-logs\"]"));
        call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, ""));
        Object t1 = settledRowsByTenant().get("t1").get("id");

        assertTrue(call("IOMCostAccountingService", "postCostFreeze", String.format(MARCH, ",\"freeze\":true")).read("$.response.success", Boolean.class));
        assertEquals(2, (int) call("IOMCostAccountingService", "getStatus", String.format(MARCH, "")).read("$.response.data.status"));
        // While frozen, putCost and settlement still answer status 200 but report success false.
        DocumentContext put = call("IOMCostAccountingService", "putCost", "{\"params\":{\"id\":" + t1 + ",\"cost\":1}}");
        assertFalse(put.read("$.response.success", Boolean.class));
        assertFalse(call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, "")).read("$.response.success", Boolean.class));

        call("IOMCostAccountingService", "postCostFreeze", String.format(MARCH, ",\"freeze\":false"));
        call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, ""));
        Map<String, Object> resettled = settledRowsByTenant().get("t1");
        // After unfreezing, settling again recomputes t1 from usage, 10 × 0.5, whatever cost it
        // had before.
        assertEquals(0, decimal(resettled.get("cost")).compareTo(new BigDecimal("5.00")), resettled.toString());
        assertEquals(1, (int) call("IOMCostAccountingService", "getStatus", String.format(MARCH, "")).read("$.response.data.status"));
    }

    private List<Map<String, Object>> alarmMails() {
        // Only the balance alarm mails count, whatever else the emc server received.
        return emc.getMails().stream().filter(m -> "CRUSC_TENANT_BALANCE_ALARM_ADMIN_EMAIL".equals(m.get("eventId"))).collect(Collectors.toList());
    }

    @Test
    void theQuotaAlarmIsMailedOnceAt80PercentAndAgainAt100Percent() throws Exception {
        // "$state":"C" creates a quota of 100 for the ISV t-alarm.
        call("IOMExternalISVQuotaService", "post", "{\"data\":{\"crusc_om_external_isv_quota\":[{\"isv\":\"t-alarm\",\"quota\":100,\"$state\":\"C\"}]}}");
        String job = "{\"paramMap\":{}}";
        update("INSERT INTO stats_lmc_logs (tenantId, appId, usageAmount, usageDate) VALUES ('t-alarm', 'app3', 39.99, ?)", TODAY);
        assertEquals("completed", call("IUpdateTenantBalanceJob", "executeJob", job).read("$.response.executeStatus"));
        // Usage counts at the selling price of 2, so 39.99 is worth 79.98.
        assertEquals(0, alarmMails().size(), "79.98 of 100 is below 80%");

        // 40 × 2 = 80 of 100, which is exactly the 80% threshold.
        update("UPDATE stats_lmc_logs SET usageAmount = 40 WHERE tenantId = 't-alarm'");
        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(1, alarmMails().size());
        Map<String, Object> threshold = JsonPath.parse(alarmMails().get(0)).read("$.message.data");
        assertEquals("threshold", JsonPath.read(threshold, "$.list[0].alarmFlag"));
        assertEquals("80.000%", JsonPath.read(threshold, "$.list[0].percentage"));
        assertEquals("/cost-center/isv-quota?isv=t-alarm&isvName=t-alarm", threshold.get("costCenterUrl"));

        // The same usage once more sends no second threshold mail.
        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(1, alarmMails().size(), "the 80% alarm is mailed once");

        // 50 × 2 = 100 reaches 100% and sends a second mail, flagged "percent".
        update("UPDATE stats_lmc_logs SET usageAmount = 50 WHERE tenantId = 't-alarm'");
        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(2, alarmMails().size());
        assertEquals("percent", JsonPath.parse(alarmMails().get(1)).read("$.message.data.list[0].alarmFlag"));
        assertEquals("100.000%", JsonPath.parse(alarmMails().get(1)).read("$.message.data.list[0].percentage"));
    }

    @Test
    void anIsvsQuotaOfAnIndicatorIsSyncedReadListedWithItsUseAndChecked() throws Exception {
        String quota = "{\"params\":{\"isv\":\"t1\",\"indicatorId\":\"22-lmc-logs\",\"area\":\"prod\",\"year\":2024,\"month\":3%s}}";
        // The second sync of the same ISV, indicator, area and month replaces the first one's
        // quota instead of adding a row.
        call("IOMAvailableUsageAmountService", "postSync", String.format(quota, ",\"primaryQuota\":10,\"extraQuota\":1"));
        call("IOMAvailableUsageAmountService", "postSync", String.format(quota, ",\"primaryQuota\":20,\"extraQuota\":2"));
        assertEquals(20, (int) call("IOMAvailableUsageAmountService", "get", String.format(quota, "")).read("$.response.data.primaryQuota"));

        String march = "{\"params\":{\"isv\":\"t1\",\"yearMonthBegin\":\"2024/03\",\"yearMonthEnd\":\"2024/03\",\"pageSize\":10}}";
        List<Map<String, Object>> quotas = call("IOMISVUsageAmountService", "getList", march).read("$.response.data");
        assertEquals(1, quotas.size(), "synced again, the quota is updated");
        // totalQuota is primary plus extra: 20 + 2 = 22.
        assertEquals(22, quotas.get(0).get("totalQuota"));
        // The used amount is t1's monthly maximum of 10, not the sum 14.
        assertEquals(0, decimal(quotas.get(0).get("usedUsageAmount")).compareTo(BigDecimal.TEN), quotas.toString());
        try (XSSFWorkbook report = new XSSFWorkbook(new ByteArrayInputStream(
                CloudResourcesTestSupport.download(port, "om-token", "IOMISVUsageAmountListReportService/getExcel", march)))) {
            assertTrue(report.getSheetAt(0).getRow(2).getCell(0).getStringCellValue().endsWith("(t1)"));
        }
        DocumentContext check = call("IOMMonitorAlarmService", "postUsageAmountCheck", "{\"checkParams\":{\"year\":2024,\"month\":3,\"area\":\"prod\"}}");
        // Both tenants with usage in month 3 are listed for the log indicator.
        assertEquals(List.of("t1", "t2"), check.read("$.response.data['22-lmc-logs'].isvList"));
    }

    @Test
    void cloudResourcesCostIsSummedByCloudAndSharedAmongTheIsvsApps() throws Exception {
        // Two production rows and one test-area row, so area filters can be told apart.
        update("INSERT INTO crusc_isv_cloud_resources_cost (isv, year, month, cloud, area, cost) VALUES "
                + "('isv-cost', 2024, 5, 'aliyun', 'prod', 100), ('isv-cost', 2024, 5, 'huawei', 'prod', 50), ('isv-cost', 2024, 5, 'aliyun', 'test', 7)");
        // Only the "prod" area is summed, so the test area's 7 is left out.
        assertEquals(Map.of("aliyun", 100.0, "huawei", 50.0), call("IOMISVCloudResourcesCostService", "getCostSummaryByCloud",
                "{\"isv\":\"isv-cost\",\"yearMonth\":\"202405\",\"area\":\"prod\"}").read("$.response.data"));
        // This summary keys clouds by a capitalised name and splits them by area, where the
        // test-area 7 shows.
        assertEquals(7.0, call("IOMCostAccountingSummaryService", "getCloudAreaSummary", "{\"params\":{\"year\":2024,\"month\":5,\"tenantId\":\"isv-cost\"}}")
                .read("$.response.data.groupCloud.Aliyun.test.cloudResourcesCost", Double.class));

        // shareType 1 with ratios: the first cloud's production 100 goes 60% to app1 and 40% to
        // app2, and the other cloud's 50 goes fully to app1.
        call("IOMISVCloudResourcesConfigService", "postAddOrModifyConfig", "{\"params\":{\"isv\":\"isv-cost\",\"yearMonth\":\"202405\",\"shareType\":1,"
                + "\"aliToHw\":false,\"relateToApps\":[{\"appId\":\"app1\",\"cloud\":\"aliyun\",\"area\":\"prod\",\"ratio\":60},"
                + "{\"appId\":\"app2\",\"cloud\":\"aliyun\",\"area\":\"prod\",\"ratio\":40},{\"appId\":\"app1\",\"cloud\":\"huawei\",\"area\":\"prod\",\"ratio\":100}]}}");
        // Here "period" carries the ISV and "configGroup" the year-month.
        String may = "{\"period\":\"isv-cost\",\"configGroup\":\"202405\"}";
        assertEquals(3, (int) call("IOMISVCloudResourcesConfigService", "getConfig", may).read("$.response.data.relateToApps.length()"));
        // app1 gets 60 + 50 = 110 and app2 gets 40.
        assertEquals(List.of(110.0, 40.0), call("IOMISVCloudResourcesConfigService", "getDetailDatas", may).read("$.response.data[*].datas.total"));
        try (XSSFWorkbook report = new XSSFWorkbook(new ByteArrayInputStream(CloudResourcesTestSupport.download(port, "om-token",
                "IOMISVCloudResourcesConfigReportService/getExcel", "{\"period\":\"isv-cost\",\"billingPeriod\":\"202405\"}")))) {
            assertEquals("Invoicing(app1)", report.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals(110.0, report.getSheetAt(0).getRow(1).getCell(2).getNumericCellValue());
        }

        // the month's cost changes: built again, the shares take its place
        update("UPDATE crusc_isv_cloud_resources_cost SET cost = 200 WHERE cloud = 'aliyun' AND area = 'prod'");
        // After the rebuild the first cloud's 200 splits 120/80, so app1 has 120 + 50 = 170 and
        // app2 has 80.
        assertEquals(List.of("isv-cost"), call("IOMISVCloudResourcesCostService", "postCloudResourceCostShareBuild", "{\"yearMonth\":\"202405\"}")
                .read("$.response.data.successIsv"));
        assertEquals(List.of(170.0, 80.0), call("IOMISVCloudResourcesConfigService", "getDetailDatas", may).read("$.response.data[*].datas.total"));

        // once the month is settled its costs show to the ISV
        call("IOMISVCloudResourcesCostService", "getCloudResourceList", "{\"params\":{\"yearMonthBegin\":\"202405\",\"yearMonthEnd\":\"202405\"}}");
        // Read as the ISV itself, all three of its cost rows for the month are listed, the
        // test-area row included.
        assertEquals(List.of("202405", "202405", "202405"), CloudResourcesTestSupport.call(port, "isv-token", "IISVCloudResourcesCostService/getList",
                "{\"params\":{\"pageSize\":10}}").read("$.response.data[*].yearMonth"));
        update("INSERT INTO crusc_isv_cr_cost_upload_history (fileName, createdTime, status) VALUES ('cost.xlsx', '2024-05-02 10:00:00', 'error')");
        assertEquals(List.of("cost.xlsx"), call("IOMISVCloudResourcesCostService", "getBatchHistoryList", "{\"params\":{\"status\":\"error\",\"pageSize\":10}}")
                .read("$.response.data.data.crusc_isv_cr_cost_upload_history[*].fileName"));
    }

    @Test
    void theSettledCostOfAllResourcesIsListedPutAndAnalysed() throws Exception {
        // Two resource rows for month 6: t1/app1 cost 5 and t2/app2 cost 8.
        update("INSERT INTO crusc_isv_resources_cost_usage_details (year, month, cloud, area, tenantId, tenantType, appId, resourceId, resourceName, resourceType,"
                + " usageAmount, cost) VALUES (2024, 6, 'aliyun', 'prod', 't1', 1, 'app1', '22-lmc-logs', 'Log storage', 2, 10, 5),"
                + " (2024, 6, 'aliyun', 'prod', 't2', 2, 'app2', '22-lmc-logs', 'Log storage', 2, 4, 8)");
        String june = "{\"params\":{\"year\":2024,\"month\":6,\"pageSize\":10}}";
        DocumentContext rows = call("IOMCostAccountingService", "getResourceList", june);
        assertEquals(List.of("Invoicing", "Payroll"), rows.read("$.response.data[*].appName"));
        // "$state":"U" updates the first listed row, app1's, from 5 to 6.5.
        call("IOMCostAccountingService", "putResourceCost", "{\"data\":{\"crusc_isv_resources_cost_usage_details\":[{\"id\":"
                + rows.read("$.response.data[0].id") + ",\"cost\":6.5,\"$state\":\"U\"}]}}");
        // Both rows carry the group total of the shared indicator, 6.5 + 8 = 14.5.
        assertEquals(List.of(14.5, 14.5), call("IOMCostAccountingAnalysisService", "getResourceIndicatorDimensionList", june).read("$.response.data[*].groupTotalCost"));
        assertEquals(List.of(6.5, 8.0), call("IOMCostAccountingAnalysisService", "getAppDimensionListByProductType", june).read("$.response.data[*].cost"));
        // t1's share is only its own edited row, 6.5.
        assertEquals(6.5, call("IOMCostAccountingSummaryService", "getResourceCloudAreaSummary", "{\"params\":{\"year\":2024,\"month\":6,\"tenantId\":\"t1\"}}")
                .read("$.response.data.groupCloud.Aliyun.prod.shareCost", Double.class));
    }

    @Test
    void aCostCheckIsQueuedRunAndListedWithItsResult() throws Exception {
        // Queues one check; data.success lists the ids accepted.
        assertEquals(List.of(1), call("IOMCostCheckService", "postCheck", "{\"formId\":\"202406\",\"ids\":[1]}").read("$.response.data.success"));
        String checks = "{\"params\":{\"createUser\":\"admin\",\"pageSize\":10}}";
        // The check runs asynchronously, so the list is polled every 200 ms for up to 10 seconds
        // until its result name reads "无异常".
        long deadline = System.currentTimeMillis() + 10000;
        DocumentContext listed;
        do {
            Thread.sleep(200);
            listed = call("IOMCostCheckService", "getList", checks);
        } while (!"无异常".equals(listed.read("$.response.data[0].checkResultName")) && System.currentTimeMillis() < deadline);
        assertEquals("无异常", listed.read("$.response.data[0].checkResultName"), "no app of two tenants");
        assertEquals("Belonging check", listed.read("$.response.data[0].checkTypeName"));
    }

    @Test
    void aBalanceOfAllCloudsAddsThisCloudsPartAndTheOtherCloudsAnswer() throws Exception {
        // huawei's statistics center is this program (signed in with a token from huawei's IAM);
        // azure has none, so its part fails alone
        System.setProperty("cruscHuaweiUrl", "http://127.0.0.1:" + port);
        try {
            DocumentContext balance = call("IOMExternalISVAccountBalanceService", "postAssignYearMonth", "{\"year\":2024,\"month\":3}");
            // One cloud without a statistics center makes the whole answer unsuccessful, with its
            // message naming that cloud, while the other clouds' rows are still returned.
            assertFalse(balance.read("$.response.success", Boolean.class));
            assertTrue(balance.read("$.response.message", String.class).startsWith("cloud: azure"));
            List<Map<String, Object>> rows = balance.read("$.response.data");
            Map<Object, BigDecimal> byTenant = rows.stream().collect(Collectors.toMap(r -> r.get("tenantId"), r -> decimal(r.get("usageAmount"))));
            // t1: the month's maximum 10 at the selling price 2, in aliyun and in huawei
            assertEquals(0, byTenant.get("t1").compareTo(new BigDecimal("40")), byTenant.toString());
            // t2's monthly maximum of 7 at price 2 gives 14 in each of the two clouds, 28.
            assertEquals(0, byTenant.get("t2").compareTo(new BigDecimal("28")), byTenant.toString());
        } finally {
            System.clearProperty("cruscHuaweiUrl");
        }
    }

    @Test
    void anIndicatorWithItsChildRowsAndAQuotaAreHandedOnToTheOtherClouds() throws Exception {
        // huawei's and azure's statistics centers are this program: the indicator's put reaches it once for each
        update("INSERT INTO crusc_indicator_info (id, name) VALUES ('22-lmc-mails', 'Mails')");
        System.setProperty("cruscHuaweiUrl", "http://127.0.0.1:" + port);
        System.setProperty("cruscAzureUrl", "http://127.0.0.1:" + port);
        System.setProperty("iamAzureProdUrl", iam.getUrl());
        try {
            DocumentContext put = call("IOMUsageIndicatorCrossCloudService", "put", "{\"dataSet\":{\"crusc_indicator_info\":[{\"id\":\"22-lmc-mails\","
                    + "\"name\":\"Mail storage\",\"$state\":\"U\",\"crusc_indicator_support_areas\":[{\"cloud\":\"huawei\",\"area\":\"test\",\"$state\":\"C\"}]}]}}");
            // Each of the two other clouds answers once, and both succeed.
            assertEquals(List.of(true, true), put.read("$.response[*].success"));
            // Both puts reach the same database, yet exactly one row is expected for the
            // indicator's support area.
            assertEquals(List.of("Mail storage huawei"), CloudResourcesTestSupport.rows("dap_cost", "SELECT CONCAT(i.name, ' ', a.cloud) FROM crusc_indicator_info i"
                    + " JOIN crusc_indicator_support_areas a ON a.indicatorId = i.id WHERE i.id = '22-lmc-mails'"));

            // The quota goes to the "huawei" cloud for ISV t-hw and is read back through the same
            // cross-cloud service.
            String quota = "{\"params\":{\"cloud\":\"huawei\",\"isv\":\"t-hw\",\"indicatorId\":\"22-lmc-logs\",\"area\":\"prod\",\"year\":2024,\"month\":4%s}}";
            call("IOMAvailableUsageAmountCrossCloudService", "postSync", String.format(quota, ",\"primaryQuota\":30,\"extraQuota\":4"));
            assertEquals(30.0, call("IOMAvailableUsageAmountCrossCloudService", "get", String.format(quota, "")).read("$.response.data.primaryQuota", Double.class));
        } finally {
            System.clearProperty("cruscHuaweiUrl");
            System.clearProperty("cruscAzureUrl");
            System.clearProperty("iamAzureProdUrl");
        }
    }

    @Test
    void eachMonthOfTheSummaryShowsTheCloudResourcesCostAsTheCloudsAndAreasDo() throws Exception {
        // One cost of 9 for February of the earlier year, for an ISV no other test uses.
        update("INSERT INTO crusc_isv_cloud_resources_cost (isv, year, month, cloud, area, cost) VALUES ('isv-month', 2023, 2, 'aliyun', 'prod', 9)");
        for (String method : new String[] {"getCloudAreaSummary", "getResourceCloudAreaSummary"}) {
            DocumentContext summary = call("IOMCostAccountingSummaryService", method, "{\"params\":{\"year\":2023,\"month\":2,\"tenantId\":\"isv-month\"}}");
            assertEquals(9.0, summary.read("$.response.data.groupCloud.Aliyun.prod.cloudResourcesCost", Double.class), method);
            // groupMonth[1] must carry the cloud resources cost of 9 and a share cost of 0, for
            // both summary methods.
            assertEquals(List.of(9.0, 0.0), List.of(summary.read("$.response.data.groupMonth[1].cloudResourcesCost", Double.class),
                    summary.read("$.response.data.groupMonth[1].shareCost", Double.class)), method);
        }
    }

    /**
     * OutputCaptureExtension hands in the captured console output, which is used to prove the
     * other cloud's entry ran.
     */
    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void anAppsNewIsvIsPutInTheOtherCloudsThroughTheirCrossCloudEntry(CapturedOutput output) throws Exception {
        // huawei's statistics center is this program (signed in with a token from huawei's IAM); azure has none
        System.setProperty("cruscHuaweiUrl", "http://127.0.0.1:" + port);
        try {
            DocumentContext put = call("IOMISVInfoProviderService", "putAppInfo", "{\"appIdUpdateList\":[\"app1\"]}");
            // app1 belongs to tenant t1 in IAM, so the other cloud reports t1 as the new ISV
            // tenant.
            assertEquals("t1", put.read("$.response.data.huawei.data[0].newISVTenantId"), put.jsonString());
            assertTrue(output.getOut().contains("OMISVInfoCrossCloudProviderServiceImpl.putAppInfo("), "huawei's cross-cloud entry was not called");
        } finally {
            System.clearProperty("cruscHuaweiUrl");
        }
    }
}
