/*
 * Tests DWDao as the program wires it, against MariaDB. start rebuilds dap_dao_test from
 * dw_rdbms.sql, writes an application.properties with the connection and management-field mappings
 * into a temporary root, starts a Spring context from DaoProgram and creates table dao_order with
 * tenant and management columns. profile sets the tenant and user that the DAO fills into rows and
 * filters by, and emptyTable clears the table before each test through noTenant, so rows of every
 * tenant go. The tests cover tenant filling and filtering, batch-condition deletes, OR-joined
 * queries, paging, error messages, DDL through DWMetadataUtil, tenant tags in raw SQL, cascade
 * deletes and the SQL-injection filter.
 */
package com.drarenor.app.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.dialect.DWOracle12cDialect;
import com.drarenor.app.dao.filter.DWSQLInjectionCheckFilter;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.data.exceptions.ExecuteException;
import com.drarenor.app.ddl.DWMetadataUtil;
import com.drarenor.app.ddl.enums.DataTypeEnum;
import com.drarenor.app.ddl.model.DDLResult;
import com.drarenor.app.ddl.model.Field;
import com.drarenor.app.ddl.model.Table;
import com.drarenor.app.metadata.loader.DWRdbMetadataLoader;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.config.CardReaderTypeConfig;
import com.drarenor.gateway.config.EdgeServiceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The DAO beans as the web program scans them (com.drarenor.gateway.config, layered settings),
 * against MariaDB database dap_dao_test built from the shipped SQL.
 */
class DWDaoTest {

    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * The main test table; it has the tenant column tenantsid and the four management columns
     * named in the properties.
     */
    static final String T = "dao_order";

    @TempDir
    static Path root;

    static AnnotationConfigApplicationContext context;
    static DWDao dao;

    @Configuration
    // 010's card-reader configurations share the package; they need a web server (the /edge endpoint)
    @ComponentScan(value = "com.drarenor.gateway.config", excludeFilters = @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE, classes = { CardReaderTypeConfig.class, EdgeServiceConfig.class }))
    @Import(DWSpringContextUtilsAutoConfiguration.class)
    static class DaoProgram {
        @Bean
        DWAdapterConfigUtils dwAdapterConfigUtils() {
            // DWAdapterConfigUtils is added as a bean here because the scanned package does not
            // declare one.
            return new DWAdapterConfigUtils();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS dap_dao_test");
            c.createStatement().execute("CREATE DATABASE dap_dao_test");
            c.setCatalog("dap_dao_test");
            // dw_rdbms.sql provides the metadata tables, including dw_rdbms_relations, which the
            // cascade test fills.
            ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/dw_rdbms.sql"));
        }
        Path conf = Files.createDirectories(root.resolve("application/conf"));
        // Insert mappings fill create_by from the profile's userId and create_date with the
        // current time; update mappings fill modify_by and modify_date the same way.
        Files.writeString(conf.resolve("application.properties"), String.join("\n",
                "appId=daotest", "jdbcDriverClassName=org.mariadb.jdbc.Driver",
                "dbUrl=" + DB + "dap_dao_test", "dbUsername=root", "dbPassword=",
                "dbConnectionInitialSize=1", "dbConnectionMinIdle=1", "dbConnectionMaxTotal=4",
                "dbConnectionMaxWaitMillis=10000", "mgmtFieldEnabled=true",
                "mgmtFieldInsertMappings=create_by:userId,create_date:$datetime",
                "mgmtFieldUpdateMappings=modify_by:userId,modify_date:$datetime"));
        // user.dir is set to the temporary root, which holds the application/conf directory just
        // written.
        System.setProperty("user.dir", root.toString());
        // Names tenantsid as the tenant column that the DAO fills and filters on.
        System.setProperty("server.tenant.columnname", "tenantsid");
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
        context = new AnnotationConfigApplicationContext(DaoProgram.class);
        dao = context.getBean("dw-dao", DWDao.class);
        // A profile must be set before createTable, because DAO calls read tenant and user from
        // the service context.
        profile(1001L);
        DDLResult created = DWMetadataUtil.createTable(dao, new Table(T, Arrays.asList(
                new Field("id", DataTypeEnum.INT).setPK(true), new Field("name", DataTypeEnum.VARCHAR).setSize(64),
                new Field("tenantsid", DataTypeEnum.BIGINT), new Field("create_by", DataTypeEnum.VARCHAR),
                new Field("create_date", DataTypeEnum.DATETIME), new Field("modify_by", DataTypeEnum.VARCHAR),
                new Field("modify_date", DataTypeEnum.DATETIME))), true, true);
        // Every DDL statement must have succeeded; the generated SQL is printed otherwise.
        assertTrue(created.getExecuteResult().stream().allMatch(Boolean::booleanValue), created.getSqlList().toString());
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void emptyTable() throws Exception {
        profile(1001L);
        // noTenant turns off the tenant filter, so the DELETE also removes rows of tenant 2002
        // left by earlier tests.
        dao.update(noTenant(), "DELETE FROM " + T);
    }

    static void profile(long tenantSid) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantSid", tenantSid);
        // userId becomes "user" plus the sid, e.g. user1001, which the management fields then
        // record.
        profile.put("userId", "user" + tenantSid);
        DWServiceContext.getContext().setProfile(profile);
    }

    static DWDataSetOperationOption noTenant() {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // With tenant and management fields off, a statement runs as written: no tenant filter, no
        // tags filled, and no tag required.
        option.setTenantEnabled(false);
        option.setManagementFieldEnabled(false);
        return option;
    }

    /**
     * Builds dao_order rows with ids from through to, both ends included, and names "n" + id;
     * rows(1, 23) gives 23 rows.
     */
    static DWDataSet rows(int from, int to) {
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable(T);
        for (int id = from; id <= to; id++) {
            table.newRow().set("id", id).set("name", "n" + id);
        }
        return dataSet;
    }

    @Test
    void executeFillsTenantAndManagementFieldsAndSelectSeesOwnTenantOnly() throws Exception {
        // Rows 1 and 2 go to tenant 1001 and row 3 to tenant 2002; the profile is then reset to
        // 1001.
        dao.execute(rows(1, 2));
        profile(2002L);
        dao.execute(rows(3, 3));
        profile(1001L);

        DWDataTable table = dao.select(new DWQueryInfo(T)).getTable(T);
        // The select sees only tenant 1001's two rows.
        assertEquals(2, table.getRows().size());
        DWDataRow row = table.getRow(0);
        assertEquals(1001L, ((Number) row.get("tenantsid")).longValue());
        assertEquals("user1001", row.get("create_by"));
        // On insert, create_date is filled but modify_by stays null; only the update mappings fill
        // it.
        assertTrue(row.get("create_date") != null && row.get("modify_by") == null);

        row.set("name", "renamed");
        // Executing the changed table's data set updates the row and fills modify_by from the
        // profile.
        dao.execute(table.getDataSet());
        Map<String, Object> updated = dao.select(noTenant(), "SELECT name, modify_by FROM " + T + " WHERE id = ?", (Object) row.get("id")).get(0);
        assertEquals("renamed", updated.get("name"));
        assertEquals("user1001", updated.get("modify_by"));
    }

    @Test
    void batchConditionDeleteStaysInTenant() throws Exception {
        dao.execute(rows(1, 3));
        profile(2002L);
        dao.execute(rows(4, 4));
        profile(1001L);
        DWBatchCondition condition = new DWBatchCondition();
        // Ids 1 and 2 belong to tenant 1001 and id 4 to tenant 2002, so the tenant filter limits
        // the delete to 1 and 2.
        condition.addFieldInfo("id", DWQueryValueOperator.In, 1, 2, 4);
        DWDataSet deletion = new DWDataSet();
        deletion.newTable(T).delete(condition);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.getDeleteOption().enableBatchCondition();

        // Two rows are deleted, and ids 3 and 4 remain when read without the tenant filter.
        assertEquals(2, dao.execute(deletion, option).getDeleteCount());
        assertEquals(2, dao.select(noTenant(), "SELECT id FROM " + T).size());
    }

    @Test
    void batchConditionWithExistsKeepsItUnderTenancy() throws Exception {
        dao.execute(rows(1, 3));
        DWQueryInfo third = new DWQueryInfo(T);
        third.addEqualInfo("id", 3);
        DWBatchCondition condition = new DWBatchCondition();
        // The delete takes ids 1 or 2 only while a row with id 3 exists; it does, so both are
        // deleted.
        condition.addFieldInfo("id", DWQueryValueOperator.In, 1, 2).addExists(third);
        DWDataSet deletion = new DWDataSet();
        deletion.newTable(T).delete(condition);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.getDeleteOption().enableBatchCondition();

        assertEquals(2, dao.execute(deletion, option).getDeleteCount());
    }

    @Test
    void orJoinedConditionOnAGivenStatementWithWhereNarrowsIt() throws Exception {
        dao.execute(rows(1, 2));
        dao.update(noTenant(), "INSERT INTO " + T + " (id, name, tenantsid) VALUES (3, 'n3', 2002)");
        // toOR joins this query's conditions with OR: id = 1 or id = 2.
        DWQueryInfo query = new DWQueryInfo(T).toOR();
        query.addEqualInfo("id", 1);
        query.addEqualInfo("id", 2);

        // The OR conditions are added to the statement's own WHERE, so name <> 'n1' AND (id 1 or
        // 2) under tenant 1001 leaves only id 2; row 3 of tenant 2002 is out as well.
        DWDataTable table = dao.select(query, "SELECT id FROM " + T + " WHERE name <> 'n1'").getTable(T);
        assertEquals(1, table.getRows().size());
        assertEquals(2, ((Number) table.getRow(0).get("id")).intValue());
    }

    @Test
    void pageOfLargerTableComesWithItsTotal() throws Exception {
        dao.execute(rows(1, 23));
        DWPagableQueryInfo page = new DWPagableQueryInfo(T);
        page.setPageSize(10);
        page.setPageNumber(3);
        page.addSuffixOrderby("id", "ASC");

        DWPaginationQueryResult result = dao.selectWithPage(page);
        // 23 rows at 10 per page give 3 pages, and page 3 holds ids 21 to 23.
        assertEquals(23, result.getRowCount());
        assertEquals(3, result.getPageCount());
        DWDataTable table = result.getDataSet().getTable(T);
        assertEquals(3, table.getRows().size());
        assertEquals(21, ((Number) table.getRow(0).get("id")).intValue());

        DWPagableQueryInfo oraclePage = new DWPagableQueryInfo(T);
        oraclePage.setPageSize(10);
        oraclePage.setPageNumber(3);
        // For the same page the Oracle 12c dialect skips (3 - 1) × 10 = 20 rows and fetches 10.
        assertTrue(new DWOracle12cDialect().parse(oraclePage, null, noTenant()).getSql().endsWith(" OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"));
    }

    @Test
    void duplicateKeyAnswersFriendlyMessage() throws Exception {
        dao.execute(rows(1, 1));
        DWDataSet again = rows(1, 1);
        // Inserting id 1 a second time ends in a DWBusinessException whose message names the table
        // and the repeated key value 1.
        DWBusinessException friendly = assertThrows(DWBusinessException.class, () -> dao.execute(again));
        assertEquals("[资料处理异常][资料重复]资料表=" + T + "(" + T + ")，值=1", friendly.getMessage());

        // A query with an unknown column is answered with an ExecuteException whose message names
        // the table.
        ExecuteException unknownColumn = assertThrows(ExecuteException.class, () -> dao.select(noTenant(), "SELECT nope FROM " + T + " WHERE id = ?", 1));
        assertTrue(unknownColumn.getMessage().startsWith("[资料处理异常][字段不存在]资料表=" + T), unknownColumn.getMessage());
    }

    @Test
    void metadataUtilCreatesTableThatSelectReads() throws Exception {
        DDLResult result = DWMetadataUtil.createTable(dao, new Table("dao_note", Arrays.asList(
                new Field("note_id", DataTypeEnum.INT).setPK(true), new Field("text", DataTypeEnum.VARCHAR).setSize(20))), true, true);
        // Creating a table with these flags reports six results, all true.
        assertEquals(Arrays.asList(true, true, true, true, true, true), result.getExecuteResult());
        dao.update(noTenant(), "INSERT INTO dao_note (note_id, text) VALUES (?, ?)", 7, "hello");

        DWQueryInfo query = new DWQueryInfo("dao_note");
        query.addEqualInfo("note_id", 7);
        // The table made by DDL can be queried through DWQueryInfo right away.
        DWDataRow row = dao.select(query, noTenant()).getTable("dao_note").getRow(0);
        assertEquals("hello", row.get("text"));

        DDLResult added = DWMetadataUtil.addColumn(dao, "dao_note", Arrays.asList(new Field("memo", DataTypeEnum.VARCHAR)), true);
        // Adding a column reports two results, and the new column is then selectable on the
        // existing row.
        assertEquals(Arrays.asList(true, true), added.getExecuteResult());
        assertEquals(1, dao.select(noTenant(), "SELECT memo FROM dao_note").size());
    }

    @Test
    void metadataOfBinaryColumnTakesItsTypeAsValueType() {
        Map<String, Object> photo = new HashMap<>();
        photo.put("FIELD_NAME", "photo");
        photo.put("FIELD_TYPE", "BLOB");
        // A BLOB field gets the value type "blob", its type name in lower case.
        assertEquals("blob", DWRdbMetadataLoader.generateDWRdbmsField(List.of(photo))[0].getValueType());
    }

    @Test
    void tenantTagsOfStatements() throws Exception {
        DWDataSetOperationOption tenant = new DWDataSetOperationOption();
        // With the default option, the DAO replaces the tags with the tenant column and value and
        // with the insert management columns and values, so row 1 gets tenant 1001 and create_by
        // user1001.
        dao.update(tenant, "INSERT INTO " + T + " (id, name ${tenantName} ${mgmtFieldInsertColumns}) VALUES (?, ? ${tenantValue} ${mgmtFieldInsertParams})", 1, "a");
        dao.update(noTenant(), "INSERT INTO " + T + " (id, name, tenantsid) VALUES (2, 'b', 2002)");

        // ${tenantsid} becomes the filter for tenant 1001, so row 2 of tenant 2002 is left out.
        List<Map<String, Object>> own = dao.select(tenant, "SELECT id, create_by FROM " + T + " WHERE 1=1 ${tenantsid}");
        assertEquals(1, own.size());
        assertEquals("user1001", own.get(0).get("create_by"));
        // With tenancy off the tag is dropped, so both rows come back.
        assertEquals(2, dao.select(noTenant(), "SELECT id FROM " + T + " WHERE 1=1 ${tenantsid}").size());
        // plain statements: the multi-tenancy interceptor of dw-dao takes the tags out (-Dserver.tenant unset)
        assertEquals(2, dao.select("SELECT id FROM " + T + " WHERE 1=1 ${tenantsid}").size());

        // With tenancy on, a statement without a tenant tag is refused with a message about the
        // missing tag.
        DWDataException untagged = assertThrows(DWDataException.class, () -> dao.select(tenant, "SELECT id FROM " + T));
        assertTrue(untagged.getMessage().contains("tenant tag"), untagged.getMessage());
        // An UPDATE with the tenant tag but no management field tag is refused while management
        // fields are on.
        DWDataException noMgmtTag = assertThrows(DWDataException.class, () -> dao.update(new DWDataSetOperationOption(), "UPDATE " + T + " SET name = 'x' WHERE 1=1 ${tenantsid}"));
        assertTrue(noMgmtTag.getMessage().contains("management field tag"), noMgmtTag.getMessage());
        IDWSQLOptions untaggedAllowed = DWSQLOptionsBuilder.custom().setTenantEnabled(false).setManagementFieldEnabled(false).create();
        // Options with both features off let an untagged UPDATE touch both rows, across tenants.
        assertEquals(2, dao.update(untaggedAllowed, "UPDATE " + T + " SET name = 'x'"));
    }

    @Test
    void cascadeDeleteReachesTheLeafRowsOfEveryReferencedRow() throws Exception {
        for (String[] t : new String[][] { { "dao_master", "code" }, { "dao_detail", "master_id" }, { "dao_leaf", "detail_id" } }) {
            DWMetadataUtil.createTable(dao, new Table(t[0], Arrays.asList(new Field("id", DataTypeEnum.INT).setPK(true),
                    new Field(t[1], DataTypeEnum.INT), new Field("tenantsid", DataTypeEnum.BIGINT))), true, true);
        }
        // The relations link master.id to detail.master_id and detail.id to leaf.detail_id, which
        // the cascade follows.
        dao.update(noTenant(), "INSERT INTO dw_rdbms_relations (PRIMARY_TABLE_NO, REFERENCE_TABLE_NO, PRIMARY_TABLE_PK, REFERENCE_TABLE_PK)"
                + " VALUES ('dao_master', 'dao_detail', 'id', 'master_id'), ('dao_detail', 'dao_leaf', 'id', 'detail_id')");
        // All rows carry tenant 1001, so the tenant-filtered select below finds the master.
        dao.update(noTenant(), "INSERT INTO dao_master VALUES (1, 1, 1001)");
        dao.update(noTenant(), "INSERT INTO dao_detail VALUES (10, 1, 1001), (11, 1, 1001)");
        dao.update(noTenant(), "INSERT INTO dao_leaf VALUES (100, 10, 1001), (110, 11, 1001)");
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Both links must be named: master to detail, and detail to leaf.
        option.addCascadeDeleting("dao_master", "dao_detail");
        option.addCascadeDeleting("dao_detail", "dao_leaf");

        DWDataTable master = dao.select(new DWQueryInfo("dao_master")).getTable("dao_master");
        master.getRow(0).delete();
        // Deleting master 1 removes details 10 and 11 and, through them, leaves 100 and 110.
        dao.execute(master.getDataSet(), option);
        assertEquals(0, dao.select(noTenant(), "SELECT id FROM dao_detail").size());
        assertEquals(0, dao.select(noTenant(), "SELECT id FROM dao_leaf").size());
    }

    @Test
    void injectionInQueryNamesRefused() {
        DWSQLInjectionCheckFilter filter = new DWSQLInjectionCheckFilter();
        filter.setCheckSqlInjection(true);
        DWQueryInfo safe = new DWQueryInfo(T);
        safe.addEqualInfo("name", "x'; DROP TABLE dao_order; --");
        safe.addSuffixOrderby("id", "DESC");
        // A quote in a condition value passes the check; the filter refuses only suspect field
        // names.
        filter.doFilter(safe, null);

        DWQueryInfo ordered = new DWQueryInfo(T);
        ordered.addSuffixOrderby("id; DROP TABLE dao_order", "DESC");
        // A statement inside an order-by field name is refused.
        assertThrows(RuntimeException.class, () -> filter.doFilter(ordered, null));
        DWQueryInfo condition = new DWQueryInfo(T);
        condition.addEqualInfo("id = 1 OR 1", 1);
        // A field name with an OR expression in a condition is refused too.
        assertThrows(RuntimeException.class, () -> filter.doFilter(condition, null));
    }
}
