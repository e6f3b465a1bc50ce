package com.drarenor.app.cloud.resources;

import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;

import java.nio.charset.StandardCharsets;

import standin.IamStandIn;

/**
 * The web program as it starts (its settings, simplified mode, the gateway filters), served through
 * MockMvc over its filter chain; IAM is the stand-in, the DAO reads the program's MariaDB schema.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class)
@AutoConfigureMockMvc
class StatisticsCenterEntryPointTest {

    private static final String USER = "user-" + UUID.randomUUID();
    private static IamStandIn iam;

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    static void setUp() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("user-token", "u1", "t1");
        iam.addToken("northwind-token", "admin", "99990000");
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS dap_web");
            statement.execute("USE dap_web");
            statement.execute(StreamUtils.copyToString(new ClassPathResource("sql/user_info.sql").getInputStream(), StandardCharsets.UTF_8));
            statement.execute("INSERT INTO user_info (username, tenantsid) VALUES ('" + USER + "', 1)");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dap_web", "root", "");
                Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM user_info WHERE username = '" + USER + "'");
        }
        iam.close();
    }

    @Test
    void anonymousServiceCallAnswersTheUserNamesInTheStandardResult() throws Exception {
        mvc.perform(post("/restful/service/CloudResources/IBDAOTestService/getUserInfo").content("{}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(200))
                .andExpect(jsonPath("$.response.success").value(true))
                .andExpect(jsonPath("$.response.data[*].username", hasItems(USER)));
    }

    @Test
    void unknownMethodAnswersMethodNotFoundInTheStandardErrorOutput() throws Exception {
        mvc.perform(post("/restful/service/CloudResources/IBDAOTestService/getNobody").content("{}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.status").value(500))
                .andExpect(jsonPath("$.errorCode").value("11005"))
                .andExpect(jsonPath("$.sourceId").value("DAP"));
    }

    @Test
    void nonAnonymousMethodNeedsATokenThatIamKnows() throws Exception {
        String execute = "/restful/service/CloudResources/DWMockService/execute";
        mvc.perform(post(execute).content("{\"parameters\":{}}"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errorCode").value("10901"));
        mvc.perform(post(execute).header("token", "made-up").content("{\"parameters\":{}}"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errorCode").value("10902"));
        mvc.perform(post(execute).header("token", "user-token").content("{\"parameters\":{}}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.profile.userId").value("u1"));
    }

    @Test
    void espDiagnosticsAnswerTheNorthwindTenantOnly() throws Exception {
        mvc.perform(get("/dwx-diagnostics/esp/loggerInfo").param("token", "northwind-token"))
                .andExpect(status().isOk()).andExpect(jsonPath("$['two loggers are equals?']").exists());
        mvc.perform(get("/dwx-diagnostics/esp/listFile").header("token", "northwind-token"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data['target folder']").exists());
        mvc.perform(get("/dwx-diagnostics/esp/listFile").header("token", "user-token"))
                .andExpect(status().isInternalServerError());
    }
}
