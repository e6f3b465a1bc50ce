/*
 * Builds a MariaDB source table and two rows of crusc_data_sync_configuration for indicator
 * 51-emc-email, one per area, then drives the sync services over HTTP and checks what lands in
 * details_emc_usage. setUp must finish before any call: it sets the system properties the
 * application reads, seeds the source rows and writes both configurations. Each configuration's
 * delete pre-SQL is what makes a repeated sync replace rows rather than duplicate them. The single
 * test runs the prod area against MariaDB first, then the test area against the MongoServer held
 * in mongo, whose port is read from its local address.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.IamStandIn;
import standin.MongoStandIn;

/**
 * The usage-details sync of the built-in indicator 51-emc-email in the web program as it starts
 * (extension layer "datasync", database dap_datasync): rows of crusc_data_sync_configuration copy
 * the details of a period from a MariaDB source (area prod) and a MongoDB source (area test) into
 * details_emc_usage.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class UsageDetailsSyncTest {

    /**
     * Server URL with no database name, so appending a name selects one; the same prefix serves as
     * the source URL, the target URL and the setup connections.
     */
    private static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * One column list serves as the source SELECT list, sourceColumns and targetColumns, so source
     * and target columns pair up by name and position.
     */
    private static final String COLUMNS = "appId,type,callTenantId,sendingTime";

    private static IamStandIn iam;
    private static MongoServer mongo;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("operator-token", "admin", "99990000");
        mongo = MongoStandIn.start(0);
        // System properties count as Spring configuration, so they are set here, ahead of the
        // application context that reads them.
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "datasync");
        try (Connection connection = DriverManager.getConnection(DB, "root", ""); Statement statement = connection.createStatement()) {
            // Dropping first lets a rerun start from an empty source table.
            statement.execute("DROP DATABASE IF EXISTS dap_datasync_src");
            statement.execute("CREATE DATABASE dap_datasync_src");
            statement.execute("CREATE TABLE dap_datasync_src.email_log (appId VARCHAR(64), type VARCHAR(32), callTenantId VARCHAR(64), sendingTime DATETIME)");
            // Now minus 3600000 ms, cut to the hour: at 14:20 this gives hour 13, and the row at
            // 13:30 is the only one the sync job's own period, the hour before now, should find.
            String previousHour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date(System.currentTimeMillis() - 3600_000L));
            // Around hour 09, which the test requests: three rows inside it, the last at 09:59:59,
            // one exactly at 10:00:00 that the hourly sync must leave out, plus the previous-hour
            // row for the job.
            statement.execute("INSERT INTO dap_datasync_src.email_log VALUES ('app1','email','t9','2026-03-14 09:05:00'),"
                    + "('app1','email','t9','2026-03-14 09:40:00'),('app2','email','t8','2026-03-14 09:59:59'),"
                    + "('app1','email','t9','2026-03-14 10:00:00'),('app3','email','t7','" + previousHour + ":30:00')");
        }
        CloudResourcesTestSupport.createDatabase("dap_datasync", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql",
                "sql/crusc_data_sync_configuration.sql", "sql/crusc_usage_tables.sql");
        try (Connection connection = DriverManager.getConnection(DB + "dap_datasync", "root", "")) {
            // Runs on the target with the same period placeholders and deletes the period's rows
            // before copying, so syncing an hour twice leaves 3 rows, not 6.
            String target = "DELETE FROM details_emc_usage WHERE sendingTime BETWEEN '%{startTime}' AND '%{endTime}'";
            configure(connection, "prod", "mysql", DB + "dap_datasync_src", null,
                    "SELECT " + COLUMNS + " FROM email_log WHERE sendingTime BETWEEN '%{startTime}' AND '%{endTime}'", target);
            // Extended JSON in which $date makes the ISO placeholders compare as dates; dbName
            // "emc" names the database, and email_log, fixed in configure(), names the collection.
            configure(connection, "test", "mongodb", "127.0.0.1:" + mongo.getLocalAddress().getPort(), "emc",
                    "{\"sendingTime\":{\"$gte\":{\"$date\":\"%{isoStartTime}\"},\"$lte\":{\"$date\":\"%{isoEndTime}\"}}}", target);
        }
    }

    private static void configure(Connection connection, String area, String dbType, String url, String dbName, String query, String preSql)
            throws Exception {
        // Nine placeholders; the literals fix the indicator, user root with an empty password,
        // source table email_log, a mysql target and target table details_emc_usage.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO crusc_data_sync_configuration (indicatorId, area, sourceDbType,"
                + " sourceUrl, sourceUserName, sourcePassWord, sourceDbName, sourceTableName, sourceQuery, sourceColumns, targetDbType, targetUrl,"
                + " targetUserName, targetPassWord, targetTableName, targetPreSql, targetColumns) VALUES ('51-emc-email',?,?,?,'root','',?,"
                + "'email_log',?,?,'mysql',?,'root','','details_emc_usage',?,?)")) {
            // Order must follow the placeholders: area, source type, source URL, source database,
            // query, source columns, target URL, target pre-SQL, target columns.
            Object[] values = { area, dbType, url, dbName, query, COLUMNS, DB + "dap_datasync", preSql, COLUMNS };
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
        }
    }

    @AfterAll
    static void tearDown() {
        iam.close();
        mongo.shutdownNow();
    }

    private DocumentContext call(String service, String body) throws Exception {
        return CloudResourcesTestSupport.call(port, "operator-token", service, body);
    }

    /**
     * CONCAT_WS joins with single spaces, so a row reads as appId, callTenantId and sendingTime,
     * e.g. "app1 t9 " followed by the time; rows come back in sendingTime order.
     */
    private static List<String> rows(String where) throws Exception {
        return CloudResourcesTestSupport.rows("dap_datasync",
                "SELECT CONCAT_WS(' ', appId, callTenantId, sendingTime) FROM details_emc_usage WHERE " + where + " ORDER BY sendingTime");
    }

    /**
     * An hour's details, its end included and the next hour's left out; syncing the hour again
     * replaces them. The sync job syncs the hour before now.
     */
    @Test
    void aSyncRunCopiesThePeriodsDetailsFromTheSourceItsConfigurationNames() throws Exception {
        String sync = "{\"indicatorId\":\"51-emc-email\",\"area\":\"prod\",\"dateHour\":\"2026031409\"}";
        // The second identical call still counts 3 and the table still holds 3 rows, showing the
        // pre-SQL delete before each copy.
        assertEquals(3, (int) call("IOMUsageDetailsJdbcSyncService/post", sync).read("$.response.data.syncRowCount"));
        assertEquals(3, (int) call("IOMUsageDetailsJdbcSyncService/post", sync).read("$.response.data.syncRowCount"));
        // The 10:00:00 row is absent because only hour 09 was synced.
        assertEquals(List.of("app1 t9 2026-03-14 09:05:00", "app1 t9 2026-03-14 09:40:00", "app2 t8 2026-03-14 09:59:59"),
                rows("sendingTime < '2026-03-15'"));
        // By day, the same request covers the whole day: the three hour-09 rows plus the 10:00:00
        // one give 4.
        assertEquals(4, (int) call("IOMUsageDetailsJdbcSyncService/postByDay", sync).read("$.response.data.syncRowCount"));

        // Without a dateHour, the job takes the hour before now and so copies only the
        // previous-hour row.
        String job = call("IStandardDataSyncJob/executeJob", "{\"paramMap\":{\"indicatorId\":\"51-emc-email\",\"area\":\"prod\"}}")
                .read("$.response.message");
        assertTrue(job.contains("Sync row count: 1"), job);

        // Two documents: app5 inside hour 08, and one without appId at 11:00, outside that hour.
        try (MongoClient client = new MongoClient("127.0.0.1", mongo.getLocalAddress().getPort())) {
            client.getDatabase("emc").getCollection("email_log").insertMany(List.of(
                    new Document("appId", "app5").append("type", "email").append("callTenantId", "t5")
                            .append("sendingTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-01-02 08:15:00")),
                    new Document("type", "email").append("callTenantId", "t6")
                            .append("sendingTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-01-02 11:00:00"))));
        }
        sync = "{\"indicatorId\":\"51-emc-email\",\"area\":\"test\",\"dateHour\":\"2025010208\"}";
        // Only the 08:15 document falls within the hour-08 filter, so the count is 1.
        assertEquals(1, (int) call("IOMUsageDetailsJdbcSyncService/post", sync).read("$.response.data.syncRowCount"));
        assertEquals(List.of("app5 t5 2025-01-02 08:15:00"), rows("sendingTime < '2026-01-01'"));
    }
}
