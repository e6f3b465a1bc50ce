/*
 * Checks operation logging against a local MariaDB server. schema creates the dwlog database and
 * runs the CREATE statements from the shipped SQL. The first test boots AOP and the DW
 * auto-configurations with OrderService, calls the service through SpringServiceContainer, and
 * polls the success and error tables by a fresh trace id per call. The second test drives
 * DWLogOperationDataHelper directly with a hand-built MethodInvocation to check how input text is
 * cut. release runs after each test and clears the static service builder and this thread's
 * service context.
 */
package com.drarenor.app.log.operation.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.SpringServiceContainer;
import com.drarenor.app.log.operation.annotation.DWLogOperation;
import com.drarenor.app.log.operation.autoconfigure.DWLogOperationAutoConfiguration;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;
import com.drarenor.app.log.spring.DWServiceLogAutoConfiguration;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An annotated service method, called through the container with the program's auto-configurations,
 * leaves its operation-log row in MariaDB (schema dwlog, tables from the shipped SQL), also after
 * other service calls on the same thread.
 */
class DWLogOperationInterceptorTest {

    public interface IOrderService extends DWService {
        @AllowAnonymous
        String place(String item, int qty);

        @AllowAnonymous
        void cancel(String item);

        @AllowAnonymous
        int stock(String item);
    }

    /**
     * place and cancel carry DWLogOperation and stock does not, so stock writes no row; cancel
     * always throws, which drives the error-table path.
     */
    public static class OrderService implements IOrderService {
        @DWLogOperation(desc = "place order", type = "create", menu = "orders")
        public String place(String item, int qty) {
            return "ok:" + item;
        }

        @DWLogOperation(desc = "cancel order", type = "delete")
        public void cancel(String item) {
            throw new IllegalStateException(item + " already shipped");
        }

        public int stock(String item) {
            return 3;
        }
    }

    @BeforeAll
    static void schema() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS dwlog");
            statement.execute("USE dwlog");
            // The file is split on ';' and only fragments that contain CREATE run, so every other
            // fragment is skipped; CREATE DATABASE IF NOT EXISTS lets the schema step run again on
            // an existing server.
            for (String sql : Files.readString(Paths.get("004_com/src/main/resources/sql/dw_log_operation.sql")).split(";")) {
                if (sql.contains("CREATE")) {
                    statement.execute(sql);
                }
            }
        }
    }

    @AfterEach
    void release() {
        // The service builder is static, so it is reset to stop a test's container from outliving
        // it.
        DWServiceInfo.setServiceBuilder(null);
        DWServiceContext.getContext().remove();
    }

    /**
     * Polls up to 50 times with 100 ms pauses, about 5 seconds, and returns the first matching
     * row; if none appears it fails with an AssertionError naming the table and trace id.
     */
    private static Map<String, Object> row(JdbcTemplate jdbc, String table, String traceId) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // The trace id is a bound parameter; the table name is joined in and only ever comes
            // from the test's own constants.
            List<Map<String, Object>> rows = jdbc.queryForList("select * from " + table + " where traceid = ?", traceId);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row in " + table + " for " + traceId);
    }

    @Test
    void annotatedServiceCallsLeaveTheirRowsOnAThreadThatServedOtherCalls() {
        // Properties switch on operation and error logging and point the operation log's data
        // source at dwlog; appId=shop is what the appId column is expected to hold.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, DWSpringContextUtilsAutoConfiguration.class,
                        DWServiceLogAutoConfiguration.class, DWLogOperationAutoConfiguration.class))
                .withBean(OrderService.class)
                .withPropertyValues("appId=shop", "dap.dwlog.operation.enabled=true", "dap.dwlog.operation.log-error-enabled=true",
                        "dap.dwlog.operation.datasource.url=jdbc:mariadb://127.0.0.1:3306/dwlog",
                        "dap.dwlog.operation.datasource.username=root")
                .run(spring -> {
                    DWContainerContext container = SpringServiceContainer.of(spring,
                            new DWServiceInfo("demo", IOrderService.class, OrderService.class));
                    // Queries use the operation log's own DataSource bean, so they read the same
                    // database the rows are written to.
                    JdbcTemplate jdbc = new JdbcTemplate(spring.getBean("dw-log-operation-db-dataSource", DataSource.class));
                    // The profile values are checked in columns: userName in create_name,
                    // tenantSid in tenantsid, plus tenantId and userId.
                    Map<String, Object> profile = Map.of("tenantSid", 7L, "tenantId", "T7", "userName", "ann", "userId", "u1");
                    // a call that writes no row first: the annotated calls after it on the same thread write theirs
                    container.invoke("demo", "IOrderService", "stock", new DWDefaultParameters("{\"item\":\"book\"}"), profile);

                    // A random trace id per call keeps rows from earlier runs from matching.
                    String placed = UUID.randomUUID().toString();
                    DWServiceContext.getContext().setTraceId(placed);
                    container.invoke("demo", "IOrderService", "place", new DWDefaultParameters("{\"item\":\"book\",\"qty\":2}"), profile);
                    Map<String, Object> row = row(jdbc, "dw_log_operation", placed);
                    // A successful call stores status 1 and error_type "0". input_value has the
                    // parameter JSON with a space after the comma, and return_value holds the
                    // result as a quoted JSON string.
                    assertEquals(List.of("place order", "create", "orders", 1, "{\"item\":\"book\", \"qty\":2}", "\"ok:book\"",
                            "ann", 7L, "T7", "u1", "shop", "0"),
                            List.of(row.get("operate_desc"), row.get("operate_type"), row.get("menu"), row.get("status"),
                                    row.get("input_value"), row.get("return_value"), row.get("create_name"), row.get("tenantsid"),
                                    row.get("tenantId"), row.get("userId"), row.get("appId"), row.get("error_type")));
                    assertEquals(32, ((String) row.get("log_id")).length());

                    String cancelled = UUID.randomUUID().toString();
                    DWServiceContext.getContext().setTraceId(cancelled);
                    // The thrown exception comes out of invoke. Its row goes to
                    // dw_log_operation_error with error_type "2" and prog_impl set to the
                    // implementation class plus ".cancel", and dw_log_operation gets no row for
                    // that trace id.
                    assertThrows(Exception.class, () -> container.invoke("demo", "IOrderService", "cancel",
                            new DWDefaultParameters("{\"item\":\"lamp\"}"), profile));
                    Map<String, Object> error = row(jdbc, "dw_log_operation_error", cancelled);
                    assertEquals(List.of("cancel order", "delete", "2", OrderService.class.getName() + ".cancel", "ann"),
                            List.of(error.get("operate_desc"), error.get("operate_type"), error.get("error_type"),
                                    error.get("prog_impl"), error.get("create_name")));
                    assertTrue(((String) error.get("error_message")).contains("lamp already shipped"));
                    assertTrue(jdbc.queryForList("select * from dw_log_operation where traceid = ?", cancelled).isEmpty());
                });
    }

    @Test
    void inputIsCutToItsLimit() throws Exception {
        Method place = OrderService.class.getMethod("place", String.class, int.class);
        // A minimal invocation of place with a 2000-character item and qty 1; proceed and getThis
        // return null.
        MethodInvocation invocation = new MethodInvocation() {
            public Method getMethod() {
                return place;
            }

            public Object[] getArguments() {
                return new Object[] {"x".repeat(2000), 1};
            }

            public Object proceed() {
                return null;
            }

            public Object getThis() {
                return null;
            }

            public AccessibleObject getStaticPart() {
                return place;
            }
        };
        // With default properties the readable input is cut to 1000 characters, ending in "...".
        String full = DWLogOperationDataHelper.getInputValueReadableData(invocation, new DWLogOperationProperties());
        assertEquals(1000, full.length());
        assertTrue(full.endsWith("..."));

        DWLogOperationProperties properties = new DWLogOperationProperties();
        properties.setIgnoreInputLengthCheck(true);
        // With the length check off, the full text is 9 characters of {"item":" plus 2000 x's plus
        // 11 of ", "qty":1}, 2020 in all, the same shape as input_value above.
        assertEquals(2020, DWLogOperationDataHelper.getInputValueReadableData(invocation, properties).length());
        // The flag stays ignored, yet a limit of 50 still cuts the result to 50 characters.
        properties.setLogMaxInputLimit(50);
        assertEquals(50, DWLogOperationDataHelper.getInputValueReadableData(invocation, properties).length());
    }
}
