/*
 * Boots the whole web program on a random port with the permission layer on. It sends the same
 * token-carrying POST twice: once before and once after iam grants the tenant the service URL. The
 * static setup runs before the Spring context is built, so the system properties and the database
 * are in place when the filters start.
 */
package com.drarenor.gateway.service.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.IamStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The web program with the service permission check on (extension layer "permission"): the gateway's
 * permission filter asks the permission host (the IAM stand-in) whether the caller's tenant may call
 * the service, after the token check.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class DWServicePermissionFilterTest {

    /**
     * The same path is both the request URL and what iam grants.
     */
    static final String EXECUTE = "/restful/service/CloudResources/DWMockService/execute";

    static IamStandIn iam;

    @LocalServerPort
    int port;

    @BeforeAll
    static void start() throws Exception {
        iam = new IamStandIn(0);
        // Maps "user-token" to user u1 with "1001", the id that is granted later.
        iam.addToken("user-token", "u1", "1001");
        // Both hosts point at the one iam server, so the token check and the permission query both
        // reach it.
        System.setProperty("iamUrl", iam.getUrl());
        System.setProperty("ramHostUrl", iam.getUrl());
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "permission");
        CloudResourcesTestSupport.createDatabase("dap_perm", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");
    }

    @AfterAll
    static void stop() {
        iam.close();
    }

    private HttpResponse<String> execute() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + EXECUTE))
                .header("token", "user-token").POST(HttpRequest.BodyPublishers.ofString("{\"parameters\":{}}")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aCallThePermissionHostRefusesAnswers10905AndAnAllowedOnePasses() throws Exception {
        HttpResponse<String> refused = execute();
        // A refusal answers 401 with errorCode 10905 and passes on the permission host's 403 under
        // errorInstructors.sourceAPI.code.
        assertEquals(401, refused.statusCode());
        assertEquals("10905", JsonPath.read(refused.body(), "$.errorCode"));
        assertEquals("403", JsonPath.read(refused.body(), "$.errorInstructors.sourceAPI.code"));
        // From here on the identical request passes.
        iam.grant("1001", EXECUTE);
        HttpResponse<String> allowed = execute();
        // The body is given as the failure message, so a rejection shows why.
        assertEquals(200, allowed.statusCode(), allowed.body());
        // u1 in the profile shows that the user found by the token check reached the service.
        assertEquals("u1", JsonPath.read(allowed.body(), "$.profile.userId"));
    }
}
