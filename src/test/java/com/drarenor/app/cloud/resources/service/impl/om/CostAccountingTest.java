package com.drarenor.app.cloud.resources.service.impl.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.EmcStandIn;
import standin.IamStandIn;

/**
 * Cost accounting, ISV quota alarms and the cross-cloud split of the statistics center, through its
 * service calls in the web program (extension layer "cost", database dap_cost; IAM and EMC are the
 * stand-ins). The usage is the log storage indicator's (sql/cost_indicator.sql): its monthly
 * maximum, at a unit cost of 0.5 and a selling price of 2.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CostAccountingTest {

    private static final LocalDate TODAY = LocalDate.now();
    private static IamStandIn iam;
    private static EmcStandIn emc;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("om-token", "admin", "99990000");
        iam.addToken("alarm-token", "u2", "t-alarm");
        emc = new EmcStandIn(0);
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("iamHuaweiProdUrl", iam.getUrl());
        System.setProperty("emcUrl", emc.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "cost");
        CloudResourcesTestSupport.createDatabase("dap_cost", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql",
                "sql/crusc_cost_accounting.sql", "sql/cost_indicator.sql");
        update("INSERT INTO stats_lmc_logs (tenantId, appId, usageAmount, usageDate) VALUES ('t1', 'app1', 10, '2024-03-05'), "
                + "('t1', 'app1', 4, '2024-03-06'), ('t2', 'app2', 7, '2024-03-07')");
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        emc.close();
    }

    private static void update(String sql, Object... parameters) throws Exception {
        CloudResourcesTestSupport.update("dap_cost", sql, parameters);
    }

    /**
     * @return the standard result of the service call as the operator
     */
    private DocumentContext call(String service, String method, String body) throws Exception {
        DocumentContext result = CloudResourcesTestSupport.call(port, "om-token", service + "/" + method, body);
        assertEquals(200, (int) result.read("$.status"), result.jsonString());
        return result;
    }

    private static final String MARCH = "{\"params\":{\"isv\":\"isv-cost\",\"year\":2024,\"month\":3%s}}";

    private Map<String, Map<String, Object>> settledRowsByTenant() throws Exception {
        List<Map<String, Object>> rows = call("IOMCostAccountingService", "getList", String.format(MARCH, ",\"pageSize\":10")).read("$.response.data");
        return rows.stream().collect(Collectors.toMap(r -> (String) r.get("tenantId"), r -> r));
    }

    private static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }

    @Test
    void aMonthIsPricedSettledListedAndItsCostPut() throws Exception {
        call("IOMISVCostManagementService", "putYearMonthIndicatorList", String.format(MARCH, ",\"indicatorIdList\":[\"22-lmc-logs\"]"));
        DocumentContext settled = call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, ""));
        assertEquals(1, (int) settled.read("$.response.data.status"));

        Map<String, Map<String, Object>> rows = settledRowsByTenant();
        assertEquals(0, decimal(rows.get("t1").get("cost")).compareTo(new BigDecimal("5.00")), rows.toString());
        assertEquals(0, decimal(rows.get("t2").get("cost")).compareTo(new BigDecimal("3.50")), rows.toString());
        assertEquals("Log storage", rows.get("t1").get("indicatorName"));
        assertEquals("Aliyun", rows.get("t1").get("cloudName"));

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
        DocumentContext put = call("IOMCostAccountingService", "putCost", "{\"params\":{\"id\":" + t1 + ",\"cost\":1}}");
        assertFalse(put.read("$.response.success", Boolean.class));
        assertFalse(call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, "")).read("$.response.success", Boolean.class));

        call("IOMCostAccountingService", "postCostFreeze", String.format(MARCH, ",\"freeze\":false"));
        call("IOMCostAccountingService", "postCostSettlement", String.format(MARCH, ""));
        Map<String, Object> resettled = settledRowsByTenant().get("t1");
        assertEquals(0, decimal(resettled.get("cost")).compareTo(new BigDecimal("5.00")), resettled.toString());
        assertEquals(1, (int) call("IOMCostAccountingService", "getStatus", String.format(MARCH, "")).read("$.response.data.status"));
    }

    private List<Map<String, Object>> alarmMails() {
        return emc.getMails().stream().filter(m -> "CRUSC_TENANT_BALANCE_ALARM_ADMIN_EMAIL".equals(m.get("eventId"))).collect(Collectors.toList());
    }

    @Test
    void theQuotaAlarmIsMailedOnceAt80PercentAndAgainAt100Percent() throws Exception {
        call("IOMExternalISVQuotaService", "post", "{\"data\":{\"crusc_om_external_isv_quota\":[{\"isv\":\"t-alarm\",\"quota\":100,\"$state\":\"C\"}]}}");
        String job = "{\"paramMap\":{}}";
        update("INSERT INTO stats_lmc_logs (tenantId, appId, usageAmount, usageDate) VALUES ('t-alarm', 'app3', 39.99, ?)", TODAY);
        assertEquals("completed", call("IUpdateTenantBalanceJob", "executeJob", job).read("$.response.executeStatus"));
        assertEquals(0, alarmMails().size(), "79.98 of 100 is below 80%");

        update("UPDATE stats_lmc_logs SET usageAmount = 40 WHERE tenantId = 't-alarm'");
        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(1, alarmMails().size());
        Map<String, Object> threshold = JsonPath.parse(alarmMails().get(0)).read("$.message.data");
        assertEquals("threshold", JsonPath.read(threshold, "$.list[0].alarmFlag"));
        assertEquals("80.000%", JsonPath.read(threshold, "$.list[0].percentage"));
        assertEquals("/cost-center/isv-quota?isv=t-alarm&isvName=t-alarm", threshold.get("costCenterUrl"));

        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(1, alarmMails().size(), "the 80% alarm is mailed once");

        update("UPDATE stats_lmc_logs SET usageAmount = 50 WHERE tenantId = 't-alarm'");
        call("IUpdateTenantBalanceJob", "executeJob", job);
        assertEquals(2, alarmMails().size());
        assertEquals("percent", JsonPath.parse(alarmMails().get(1)).read("$.message.data.list[0].alarmFlag"));
        assertEquals("100.000%", JsonPath.parse(alarmMails().get(1)).read("$.message.data.list[0].percentage"));
    }

    @Test
    void aBalanceOfAllCloudsAddsThisCloudsPartAndTheOtherCloudsAnswer() throws Exception {
        // huawei's statistics center is this program (signed in with a token from huawei's IAM);
        // azure has none, so its part fails alone
        System.setProperty("cruscHuaweiUrl", "http://127.0.0.1:" + port);
        try {
            DocumentContext balance = call("IOMExternalISVAccountBalanceService", "postAssignYearMonth", "{\"year\":2024,\"month\":3}");
            assertFalse(balance.read("$.response.success", Boolean.class));
            assertTrue(balance.read("$.response.message", String.class).startsWith("cloud: azure"));
            List<Map<String, Object>> rows = balance.read("$.response.data");
            Map<Object, BigDecimal> byTenant = rows.stream().collect(Collectors.toMap(r -> r.get("tenantId"), r -> decimal(r.get("usageAmount"))));
            // t1: the month's maximum 10 at the selling price 2, in aliyun and in huawei
            assertEquals(0, byTenant.get("t1").compareTo(new BigDecimal("40")), byTenant.toString());
            assertEquals(0, byTenant.get("t2").compareTo(new BigDecimal("28")), byTenant.toString());
        } finally {
            System.clearProperty("cruscHuaweiUrl");
        }
    }
}
