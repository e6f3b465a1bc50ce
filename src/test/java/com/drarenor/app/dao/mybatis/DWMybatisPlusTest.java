/*
 * Integration tests for the MyBatis-Plus layer in simplified mode. start() creates database
 * dap_mybatis_test with an mp_order table and the tables read at startup, sets the system
 * properties for simplified mode and the mybatistest layer, and boots the program once for all
 * tests. Each test sets a tenant and user through profile(), calls the MpOrderMapper bean, and
 * checks three things: written rows gain tenant_no, create_by and modify_by from the profile,
 * reads and updates see only the current tenant's rows, and the operate log records the SQL. Tests
 * use distinct tenant and row ids, so their rows share the table without meeting.
 */
package com.drarenor.app.dao.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.service.DWServiceContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The web program in simplified mode with MyBatis switched on (extension layer "mybatistest":
 * dap.mybatis.basePackage is this package, the tenant column tenant_no), a MyBatis-Plus mapper against
 * database dap_mybatis_test.
 */
class DWMybatisPlusTest {

    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";

    static ConfigurableApplicationContext program;

    /**
     * IdType.INPUT leaves ids to the caller, as order() sets them. tenantNo, createBy and modifyBy
     * are never set by the tests, only filled by the program.
     */
    @TableName("mp_order")
    public static class MpOrder {
        @TableId(type = IdType.INPUT)
        public Long id;
        public String name;
        public Long tenantNo;
        public String createBy;
        public String modifyBy;
    }

    /**
     * BaseMapper supplies insert, selectList, selectById, updateById and selectMaps. insertTwo
     * writes two rows naming only id and name, to check that the other columns get filled in each
     * row.
     */
    public interface MpOrderMapper extends BaseMapper<MpOrder> {
        @Insert("INSERT INTO mp_order (id, name) VALUES (#{a.id}, #{a.name}), (#{b.id}, #{b.name})")
        int insertTwo(@Param("a") MpOrder a, @Param("b") MpOrder b);
    }

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
            // Dropping first lets the suite rerun; the table includes create_date and modify_date,
            // which MpOrder has no fields for.
            s.execute("DROP DATABASE IF EXISTS dap_mybatis_test");
            s.execute("CREATE DATABASE dap_mybatis_test");
            s.execute("CREATE TABLE dap_mybatis_test.mp_order (id BIGINT PRIMARY KEY, name VARCHAR(20), tenant_no BIGINT,"
                    + " create_by VARCHAR(20), create_date DATETIME, modify_by VARCHAR(20), modify_date DATETIME)");
            // the statistics center's tables, which the program reads at start
            c.setCatalog("dap_mybatis_test");
            for (String schema : new String[] { "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql" }) {
                ScriptUtils.executeSqlScript(c, new ClassPathResource(schema));
            }
        }
        // Both properties must be set before run(), since the program reads them at start; they
        // stay set for the rest of the JVM.
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "mybatistest");
        program = new SpringApplicationBuilder(StatisticsCenterEntryPoint.class).run();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static void profile(long tenantSid, String userId) {
        // A HashMap rather than Map.of, because Map.of rejects null values and
        // insertWithoutUserLeavesTheManagementFieldNull passes a null userId.
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantSid", tenantSid);
        profile.put("userId", userId);
        DWServiceContext.getContext().setProfile(profile);
    }

    static MpOrder order(long id, String name) {
        MpOrder order = new MpOrder();
        order.id = id;
        order.name = name;
        return order;
    }

    @Test
    void mapperWritesTenantAndManagementFieldsReadsOwnTenantAndLogsSql() throws Exception {
        MpOrderMapper mapper = program.getBean(MpOrderMapper.class);
        // With isLogRecord true, the program puts a "sqlMap" entry into this same map, read back
        // at the end of the test.
        Map<String, Object> operateLog = new HashMap<>();
        operateLog.put("isLogRecord", true);
        DWServiceContext.getContext().setOperateLog(operateLog);
        profile(1001L, "u1");
        mapper.insert(order(1, "a"));
        profile(2002L, "u2");
        mapper.insert(order(2, "b"));

        profile(1001L, "u1");
        // With a null wrapper the only condition is the tenant's, so of rows 1 (tenant 1001) and 2
        // (tenant 2002) only row 1 returns.
        List<MpOrder> own = mapper.selectList(null);
        assertEquals(1, own.size());
        assertEquals(1001L, own.get(0).tenantNo);
        assertEquals("u1", own.get(0).createBy);
        // An insert fills the create fields only; modify_by is set by the update below.
        assertNull(own.get(0).modifyBy);
        own.get(0).name = "renamed";
        assertEquals(1, mapper.updateById(own.get(0)));
        // Row 2 belongs to tenant 2002, so an update under 1001 matches 0 rows.
        assertEquals(0, mapper.updateById(order(2, "other tenant's")));
        assertEquals("u1", mapper.selectById(1L).modifyBy);

        // Plain JDBC bypasses the tenant filter and sees both rows: row 2 still reads "b", and
        // create_date was filled without any field in MpOrder.
        try (Connection c = DriverManager.getConnection(DB + "dap_mybatis_test", "root", "");
                ResultSet rows = c.createStatement().executeQuery("SELECT name, create_date FROM mp_order ORDER BY id")) {
            assertTrue(rows.next());
            assertEquals("renamed", rows.getString(1));
            assertNotNull(rows.getTimestamp(2));
            assertTrue(rows.next());
            assertEquals("b", rows.getString(1));
        }
        @SuppressWarnings("unchecked")
        Map<Integer, Map<String, Object>> sqlMap = (Map<Integer, Map<String, Object>>) operateLog.get("sqlMap");
        // Entry 1 is the first logged statement, the insert of order 1, whose recorded parameters
        // are exactly id 1 and name "a".
        assertTrue(sqlMap.get(1).get("statement").toString().startsWith("INSERT INTO mp_order"), sqlMap.toString());
        assertEquals(List.of(1L, "a"), sqlMap.get(1).get("parameters"));
    }

    @Test
    void insertWithoutUserLeavesTheManagementFieldNull() {
        MpOrderMapper mapper = program.getBean(MpOrderMapper.class);
        // A null user id must not fail the insert; create_by stays null.
        profile(3003L, null);
        mapper.insert(order(33, "e"));
        assertEquals("e", mapper.selectById(33L).name);
        assertNull(mapper.selectById(33L).createBy);
    }

    @Test
    void multiRowInsertFillsManagementFieldsInEveryRow() {
        MpOrderMapper mapper = program.getBean(MpOrderMapper.class);
        profile(4004L, "u4");
        // The hand-written two-row insert must get u4 in create_by for both rows, not only the
        // first.
        mapper.insertTwo(order(41, "c"), order(42, "d"));
        assertEquals("u4", mapper.selectById(41L).createBy);
        assertEquals("u4", mapper.selectById(42L).createBy);
    }

    @Test
    void daoBeanSelectsThroughTheProgramsSessionFactory() {
        MpOrderMapper mapper = program.getBean(MpOrderMapper.class);
        profile(5005L, "u5");
        mapper.insert(order(51, "f"));
        Map<String, Object> parameter = new HashMap<>();
        // selectMaps reads its wrapper under key ew; null adds no condition, so only the tenant
        // filter narrows the result to row 51.
        parameter.put("ew", null);
        // The statement id is the mapper's full name plus ".selectMaps", so the dao runs the
        // mapper's own statement through the program's session factory.
        List<Map<String, Object>> rows = program.getBean("dw-mybatis-dao", DWMybatisDao.class)
                .select((IDWSQLOptions) null, MpOrderMapper.class.getName() + ".selectMaps", parameter);
        assertEquals(1, rows.size());
        assertEquals("f", rows.get(0).get("name"));
    }
}
