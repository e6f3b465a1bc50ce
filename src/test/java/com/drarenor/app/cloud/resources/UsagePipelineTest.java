/*
 * Runs the usage pipeline end to end in the order set by @Order, each test using rows the earlier
 * ones left in dap_usage. The first test creates an indicator and its parent, the second collects
 * details from an HTTP source into details_emc_usage, and the third turns a day of them into
 * stats_emc_usage. The fourth and fifth create a second indicator with grandchild rows and then
 * delete it. The collector finds its source through a system property whose name matches the
 * indicator's detailsQueryUrlConfigKey with the indicator id and area in its two slots. A test run
 * alone would lack the rows that earlier tests create.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.IamStandIn;
import standin.UsageDetailsSourceStandIn;

/**
 * The statistics center's usage jobs in the web program as it starts (extension layer "usage",
 * database dap_usage): an indicator kept in the database, the collection of its details from the
 * source its URL setting names, the calculation of its daily statistics.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsagePipelineTest {

    /**
     * Each row carries $state "C" so that it is created; the two %s slots of
     * detailsQueryUrlConfigKey line up with the property 51-emc-email.prod.collectDetailsUrl that
     * setUp sets.
     */
    private static final String INDICATOR = "{\"dataSet\":{\"crusc_indicator_info\":[{\"id\":\"51-emc-email\",\"name\":\"E-Mail\","
            + "\"type\":1,\"unit\":\"time\",\"seq\":110,\"visible\":true,\"virtually\":false,\"parent\":\"51-emc\",\"$state\":\"C\","
            + "\"crusc_indicator_support_areas\":[{\"cloud\":\"aliyun\",\"area\":\"prod\",\"$state\":\"C\"}],"
            + "\"crusc_indicator_ds_details_info\":[{\"tableName\":\"details_emc_usage\",\"consumerAppIdColumnName\":\"appId\","
            + "\"isUsageAmountPerRow\":true,\"usageDateTimeColumnName\":\"sendingTime\",\"$state\":\"C\"}],"
            + "\"crusc_indicator_ds_stats_info\":[{\"tableName\":\"stats_emc_usage\",\"$state\":\"C\"}],"
            + "\"crusc_indicator_ds_collection_info\":[{\"detailsQueryUrlConfigKey\":\"%s.%s.collectDetailsUrl\","
            + "\"detailsCollectorClassName\":\"bean:standardDetailsCollector\","
            + "\"requestBaseSupplierClass\":\"bean:dataCenterCollectorHttpRequestBaseSupplier\","
            + "\"responseDataWrapperClass\":\"bean:dataCenterStandardHttpResponseDataWrapper\",\"$state\":\"C\"}]}]}}";

    private static IamStandIn iam;
    private static UsageDetailsSourceStandIn source;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("operator-token", "admin", "99990000");
        source = new UsageDetailsSourceStandIn(0, "sendingTime");
        System.setProperty("iamUrl", iam.getUrl());
        // Name follows the %s.%s.collectDetailsUrl pattern of INDICATOR for this indicator in area
        // prod; its value is the URL the collector pulls details from.
        System.setProperty("51-emc-email.prod.collectDetailsUrl", source.getUrl() + "/api/usage/details");
        System.setProperty("dap.enableSimplifiedMode", "true");
        // Set before the application context reads configuration; the layer named here is the one
        // this class exercises.
        System.setProperty("dap.app.extension.layers", "usage");
        CloudResourcesTestSupport.createDatabase("dap_usage", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql",
                "sql/crusc_data_sync_configuration.sql", "sql/crusc_usage_tables.sql");
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        source.close();
    }

    private DocumentContext call(String service, String body) throws Exception {
        return CloudResourcesTestSupport.call(port, "operator-token", service, body);
    }

    private static List<String> rows(String sql) throws Exception {
        return CloudResourcesTestSupport.rows("dap_usage", sql);
    }

    /**
     * Records one detail at the source for 51-emc-email; type is always "email", which is why
     * every stats row in the calculation test has type email.
     */
    private static void sent(String appId, String callTenantId, String sendingTime) {
        source.add("51-emc-email", Map.of("appId", appId, "type", "email", "callTenantId", callTenantId, "sendingTime", sendingTime));
    }

    @Test
    @Order(1)
    void anIndicatorPostedIsListedBack() throws Exception {
        // The parent 51-emc goes in first through postPrimary, because the posted indicator names
        // it as parent and its name EMC is later read back as parentName.
        call("IOMUsageIndicatorService/postPrimary", "{\"dataSet\":{\"crusc_indicator_info\":[{\"id\":\"51-emc\",\"name\":\"EMC\",\"$state\":\"C\"}]}}");
        // countInfo counts rows per table and state; here one collection-info row was created.
        assertEquals(1, (int) call("IOMUsageIndicatorService/post", INDICATOR).read("$.response.data.countInfo.crusc_indicator_ds_collection_info.C"));

        // Only 51-emc is a primary; getList pages the children, giving the parent's name in place
        // of its id and "times" for unit "time".
        assertEquals(List.of("51-emc"), call("IOMUsageIndicatorService/getPrimaryList", "{}").read("$.response.data.crusc_indicator_info[*].id"));
        DocumentContext list = call("IOMUsageIndicatorService/getList", "{\"queryInfo\":{\"pageNumber\":1,\"pageSize\":10}}");
        assertEquals(List.of("51-emc-email"), list.read("$.response.data.data.crusc_indicator_info[*].id"));
        assertEquals(List.of("EMC"), list.read("$.response.data.data.crusc_indicator_info[*].parentName"));
        assertEquals(List.of("times"), list.read("$.response.data.data.crusc_indicator_info[*].unitName"));
    }

    /**
     * The details of the hour asked for, its end included, the next hour's left out; collecting
     * the hour again replaces its details. The collector job collects the hour before now.
     */
    @Test
    @Order(2)
    void theCollectorPullsTheDetailsOfAnHourFromTheSourceItsSettingNames() throws Exception {
        // Three details inside hour 09, the last at 09:59:59, and one at 10:00:00 that belongs to
        // the next hour.
        sent("app1", "t9", "2026-03-14 09:05:00");
        sent("app1", "t9", "2026-03-14 09:40:00");
        sent("app2", "t8", "2026-03-14 09:59:59");
        sent("app1", "t9", "2026-03-14 10:00:00");
        String collect = "{\"indicatorId\":\"51-emc-email\",\"area\":\"prod\",\"dateHour\":\"2026031409\"}";
        // The second identical call still counts 3 and three rows remain, so collecting the hour
        // again replaces its details rather than adding to them.
        assertEquals(3, (int) call("IOMUsageDetailsCollectorService/post", collect).read("$.response.data.collectRowCount"));
        assertEquals(3, (int) call("IOMUsageDetailsCollectorService/post", collect).read("$.response.data.collectRowCount"));
        // The 10:00:00 detail is not among them, as only hour 09 was collected.
        assertEquals(List.of("app1", "app1", "app2"),
                rows("SELECT appId FROM details_emc_usage WHERE sendingTime < '2026-03-15' ORDER BY sendingTime"));

        // Now minus 3600000 ms, cut to the hour: at 14:20 this gives hour 13, and the detail at
        // :30 of it is the only one the job's own period covers.
        String previousHour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date(System.currentTimeMillis() - 3600_000L));
        sent("app3", "t7", previousHour + ":30:00");
        // Without a dateHour, the job collects the hour before now and finds the one detail just
        // added.
        String job = call("IStandardCollectorJob/executeJob", "{\"paramMap\":{\"indicatorId\":\"51-emc-email\",\"area\":\"prod\"}}")
                .read("$.response.message");
        assertTrue(job.contains("collect row count: 1"), job);
    }

    /**
     * One stats row per app, caller tenant and day, each detail counting one use.
     */
    @Test
    @Order(3)
    void theCalculatorTurnsADaysDetailsIntoStatistics() throws Exception {
        String calculate = "{\"calculateParams\":{\"indicatorId\":\"51-emc-email\",\"area\":\"prod\",\"timePeriod\":{\"type\":\"date\",\"date\":\"20260314\"}}}";
        // Stats come from the details collected before: app1/t9 has the 09:05 and 09:40 rows and
        // app2/t8 the 09:59:59 row, giving two stats rows; the repeated call counts 2 again,
        // replacing rather than adding.
        assertEquals(2, (int) call("IUsageCalculatorService/post", calculate).read("$.response.data.calculateRowCount"));
        assertEquals(2, (int) call("IUsageCalculatorService/post", calculate).read("$.response.data.calculateRowCount"));
        // 2 is app1's two hour-09 details and 1 is app2's single one; CAST AS SIGNED prints the
        // amount as a whole number.
        assertEquals(List.of("app1 t9 20260314 email 2", "app2 t8 20260314 email 1"),
                rows("SELECT CONCAT_WS(' ', appId, callTenantId, usageDate, type, CAST(usageAmount AS SIGNED)) FROM stats_emc_usage ORDER BY appId"));
    }

    /**
     * The grandchild rows (a details table's group columns, a stats table's categories) take the
     * generated id of their parent row.
     */
    @Test
    @Order(4)
    void anIndicatorsGroupColumnsAndCategoriesAreReadBackUnderTheirParentRows() throws Exception {
        // The fax indicator nests a group column under its details info and a category column
        // under its stats info, three levels deep, all created in one post.
        call("IOMUsageIndicatorService/post", "{\"dataSet\":{\"crusc_indicator_info\":[{\"id\":\"51-emc-fax\",\"name\":\"Fax\",\"type\":1,"
                + "\"unit\":\"time\",\"seq\":120,\"parent\":\"51-emc\",\"$state\":\"C\",\"crusc_indicator_ds_details_info\":[{\"tableName\":\"details_emc_usage\","
                + "\"usageDateTimeColumnName\":\"sendingTime\",\"$state\":\"C\",\"crusc_indicator_ds_details_group_columns\":[{\"name\":\"type\",\"$state\":\"C\"}]}],"
                + "\"crusc_indicator_ds_stats_info\":[{\"tableName\":\"stats_emc_usage\",\"$state\":\"C\","
                + "\"crusc_indicator_ds_stats_category_columns\":[{\"name\":\"type\",\"valueSet\":\"fax\",\"$state\":\"C\"}]}]}]}}");
        // Reads the indicator back by oid together with its nested child and grandchild rows.
        DocumentContext fax = call("IOMUsageIndicatorService/get", "{\"oids\":[\"51-emc-fax\"]}");
        String info = "$.response.data.crusc_indicator_info[0].";
        assertEquals(List.of("type"), fax.read(info + "crusc_indicator_ds_details_info[0].crusc_indicator_ds_details_group_columns[*].name"));
        assertEquals(List.of("fax"), fax.read(info + "crusc_indicator_ds_stats_info[0].crusc_indicator_ds_stats_category_columns[*].valueSet"));
    }

    @Test
    @Order(5)
    void aDeletedIndicatorTakesItsChildRowsAlong() throws Exception {
        call("IOMUsageIndicatorService/delete", "{\"oids\":[\"51-emc-fax\"]}");
        // UNION ALL keeps both counts as separate rows even when they are equal, where UNION would
        // fold two "0" into one; the category count covers the whole table, which only the fax
        // indicator filled.
        assertEquals(List.of("0", "0"), rows("SELECT COUNT(*) FROM crusc_indicator_ds_stats_category_columns UNION ALL"
                + " SELECT COUNT(*) FROM crusc_indicator_ds_details_info WHERE indicatorId = '51-emc-fax'"));
    }
}
