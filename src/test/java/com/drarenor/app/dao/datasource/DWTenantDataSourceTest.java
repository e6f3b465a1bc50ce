/*
 * Integration tests for routing each tenant to its own data source. start() builds three MariaDB
 * databases on a local server, each holding one mds_note row that names its database. It then
 * registers two tenant pools twice, in the main database's config tables and in
 * application.properties, and boots the program with a temp folder as its working directory. The
 * first test reads through the dw-dao bean under three tenant profiles, the second reads through a
 * directly built DWTenantDataSourceByFile, and the third checks DWDataSource's string form. All
 * tests share one application context, started once and closed after the last test.
 */
package com.drarenor.app.dao.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.datasource.model.DWDataSource;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The web program in modular mode (a backend folder) with dw-dao named in daoNamesMultipleDataSourceSupport:
 * the tenants' data sources come from dw_datasource_config / dw_datasource_tenant of its database
 * (dap_mds_main); tenants 1001 and 2002 read dap_mds_t1 and dap_mds_t2 as user dap_mds.
 */
class DWTenantDataSourceTest {

    /**
     * Server URL with no database; callers append a name, so the same string serves the root
     * connection and each pool's URL.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";

    @TempDir
    static Path root;

    static ConfigurableApplicationContext program;

    @BeforeAll
    static void start() throws Exception {
        // Root connects with no default database, so every statement names its database until
        // setCatalog switches to the main one.
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
            // Each row's text equals its database suffix, so a query's result shows which database
            // served it, e.g. dap_mds_t2 returns "t2".
            for (String name : new String[] { "main", "t1", "t2" }) {
                // Dropping first lets the suite rerun against a server that still holds an earlier
                // run's databases.
                s.execute("DROP DATABASE IF EXISTS dap_mds_" + name);
                s.execute("CREATE DATABASE dap_mds_" + name);
                s.execute("CREATE TABLE dap_mds_" + name + ".mds_note (text VARCHAR(20))");
                s.execute("INSERT INTO dap_mds_" + name + ".mds_note VALUES ('" + name + "')");
            }
            // The tenant user may only SELECT from the two tenant databases, so a query through
            // its pools cannot read dap_mds_main.
            s.execute("CREATE USER IF NOT EXISTS 'dap_mds'@'127.0.0.1' IDENTIFIED BY 'mds-secret'");
            s.execute("GRANT SELECT ON dap_mds_t1.* TO 'dap_mds'@'127.0.0.1'");
            s.execute("GRANT SELECT ON dap_mds_t2.* TO 'dap_mds'@'127.0.0.1'");
            // Makes dap_mds_main the default, so the scripts below and the unqualified INSERT land
            // in the main database.
            c.setCatalog("dap_mds_main");
            // with the statistics center's tables, which the program reads at start
            for (String schema : new String[] { "sql/dw_datasource.sql", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql" }) {
                ScriptUtils.executeSqlScript(c, new ClassPathResource(schema));
            }
            // The INSERT names no columns, so values follow the table's declared order: pool name,
            // JDBC URL, driver, user, password, pool options (maxTotal=2) and a NULL last column.
            try (PreparedStatement config = c.prepareStatement("INSERT INTO dw_datasource_config VALUES (?, ?, 'org.mariadb.jdbc.Driver', 'dap_mds', 'mds-secret', 'maxTotal=2', NULL)")) {
                for (String name : new String[] { "t1", "t2" }) {
                    config.setString(1, "ds_" + name);
                    config.setString(2, DB + "dap_mds_" + name);
                    config.executeUpdate();
                }
            }
            // Tenant 3003 gets no row here, so through dw-dao it falls back to the program's own
            // database even though the properties file maps it to ds_t2.
            s.execute("INSERT INTO dap_mds_main.dw_datasource_tenant VALUES (1001, 'ds_t1'), (2002, 'ds_t2')");
        }
        Path conf = Files.createDirectories(root.resolve("application/conf"));
        Files.createDirectories(root.resolve("application/module"));
        // The relative source path resolves against the directory the tests start in, so this copy
        // must happen before user.dir is changed below.
        Files.copy(Path.of("024_app/src/main/resources/spring-application.xml"), conf.resolve("spring-application.xml"));
        // serverPort=0 lets the server take any free port; the program's own pool connects to
        // dap_mds_main as root.
        Files.writeString(conf.resolve("application.properties"), String.join("\n", "appId=mdstest", "serverPort=0",
                "jdbcDriverClassName=org.mariadb.jdbc.Driver", "dbUrl=" + DB + "dap_mds_main", "dbUsername=root", "dbPassword=",
                "dbConnectionInitialSize=1", "dbConnectionMinIdle=1", "dbConnectionMaxTotal=4", "dbConnectionMaxWaitMillis=10000",
                // the same pools for DWTenantDataSourceByFile, which reads them from the application's settings
                "dap.dwdao.tenant.dsnames=ds_t1,ds_t2", "dap.dwdao.ds_t1.tenantsid=1001", "dap.dwdao.ds_t2.tenantsid=2002,3003",
                "dap.dwdao.ds_t1.datasource.url=" + DB + "dap_mds_t1", "dap.dwdao.ds_t2.datasource.url=" + DB + "dap_mds_t2",
                "dap.dwdao.ds_t1.datasource.driver-class-name=org.mariadb.jdbc.Driver", "dap.dwdao.ds_t2.datasource.driver-class-name=org.mariadb.jdbc.Driver",
                "dap.dwdao.ds_t1.datasource.username=dap_mds", "dap.dwdao.ds_t2.datasource.username=dap_mds",
                "dap.dwdao.ds_t1.datasource.password=mds-secret", "dap.dwdao.ds_t2.datasource.password=mds-secret",
                "dap.dwdao.ds_t2.datasource.max-total=2"));
        // Listing dw-dao here turns on multi-data-source routing for that bean, which the first
        // test relies on.
        Files.writeString(conf.resolve("module.properties"), "daoNamesMultipleDataSourceSupport=dw-dao\n");
        // The program starts only after its working directory points at the temp folder holding
        // the files written above.
        System.setProperty("user.dir", root.toString());
        program = new SpringApplicationBuilder(StatisticsCenterEntryPoint.class).run();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void eachTenantReadsItsOwnDatabaseOthersThePrograms() throws Exception {
        // allRows turns tenant filtering off, so the query returns the table's single row. For
        // each profile the expected text is 1001 → "t1", 2002 → "t2", and 3003, absent from
        // dw_datasource_tenant, → "main".
        DWDao dao = program.getBean("dw-dao", DWDao.class);
        DWDataSetOperationOption allRows = new DWDataSetOperationOption();
        allRows.setTenantEnabled(false);
        for (Object[] tenant : new Object[][] { { 1001L, "t1" }, { 2002L, "t2" }, { 3003L, "main" } }) {
            DWServiceContext.getContext().setProfile(Map.of("tenantSid", tenant[0]));
            assertEquals(tenant[1], dao.select(allRows, "SELECT text FROM mds_note").get(0).get("text"));
        }
    }

    @Test
    void dataSourcesFromSettingsServeTheirTenantsOnly() throws Exception {
        // Built with new, not taken from the context; it reads the dap.dwdao.* settings. ds_t2
        // lists 2002 and 3003, so 3003 reads "t2"; 4004 is in no list and gets no runner.
        DWTenantDataSourceByFile byFile = new DWTenantDataSourceByFile();
        DWServiceContext.getContext().setProfile(Map.of("tenantSid", 3003L));
        assertEquals("t2", ((QueryRunner) byFile.getRunnerFromRepository()).query("SELECT text FROM mds_note", new ScalarHandler<String>()));
        DWServiceContext.getContext().setProfile(Map.of("tenantSid", 4004L));
        assertNull(byFile.getRunnerFromRepository());
    }

    @Test
    void aDataSourceShownInALogGivesNoPlainDigestOfItsPassword() throws Exception {
        DWDataSource one = new DWDataSource();
        one.setPassword("mds-secret");
        DWDataSource other = new DWDataSource();
        other.setPassword("mds-secret");
        // The printed form must not carry the Base64 SHA-256 digest of the password, and two data
        // sources with equal passwords must print identically.
        assertFalse(one.toString().contains(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("mds-secret".getBytes()))));
        assertEquals(one.toString(), other.toString());
    }
}
