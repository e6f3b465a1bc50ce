/*
 * A static setup prepares a database and a temporary folder with application and module
 * configuration, then points user.dir at it; the Spring Boot application then starts on a random
 * port. The test calls a module service once over real HTTP, posts the update route twice, and
 * reads each JSON reply with JsonPath. A third post with a mismatched appId checks the refusal.
 */
package com.drarenor.gateway.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.app.cloud.resources.CloudResourcesTestSupport;
import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.event.ModuleFolders;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The tenant data-source update route of the modular web program: a loaded module whose Spring XML
 * holds a tenant data source (from its module.properties) and a routing data source over it gets both
 * re-initialised, by name or by "*"; a body with another appId is refused.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class DWTenantDataSourceControllerTest {

    @TempDir
    static Path root;

    @LocalServerPort
    int port;

    @BeforeAll
    static void start() throws Exception {
        CloudResourcesTestSupport.createDatabase("dap_tenantds", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");
        // appId=dsApp is the value the refusal message names later.
        ModuleFolders.write(root, "application/conf/application.properties", String.join("\n", "appId=dsApp", "serverPort=0",
                "jdbcDriverClassName=org.mariadb.jdbc.Driver", "dbUrl=" + CloudResourcesTestSupport.MARIADB + "dap_tenantds", "dbUsername=root",
                "dbPassword=", "dbConnectionInitialSize=1", "dbConnectionMinIdle=1", "dbConnectionMaxTotal=4", "dbConnectionMaxWaitMillis=10000"));
        // Copied from another module's resources, with the path relative to the test JVM's working
        // directory.
        Files.copy(Path.of("024_app/src/main/resources/spring-application.xml"), root.resolve("application/conf/spring-application.xml"));
        Path module = root.resolve("application/module/demo");
        ModuleFolders.demoModule(module);
        // demoSuffix fills the ${demoSuffix} placeholder in spring-module.xml. The tenant data
        // source ds1 listed in dsnames has its settings under the dap.dwdao.ds1 prefix and uses
        // the same database as the application.
        ModuleFolders.write(module, "conf/module.properties", String.join("\n", "demoSuffix=!", "dap.dwdao.tenant.dsnames=ds1",
                "dap.dwdao.ds1.tenantsid=1001", "dap.dwdao.ds1.datasource.driver-class-name=org.mariadb.jdbc.Driver",
                "dap.dwdao.ds1.datasource.url=" + CloudResourcesTestSupport.MARIADB + "dap_tenantds",
                "dap.dwdao.ds1.datasource.username=dap_tenant", "dap.dwdao.ds1.datasource.password=tenant-secret"));
        // The two data-source beans declared here are the classes the update reply is expected to
        // list, under the keys DWAbstractTenantDataSource and AbstractRoutingDataSource.
        ModuleFolders.write(module, "conf/spring-module.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                + "<bean id=\"DemoService\" class=\"demo.DemoService\"><property name=\"suffix\" value=\"${demoSuffix}\"/></bean>"
                + "<bean id=\"tenantDataSource\" class=\"com.drarenor.app.dao.datasource.DWTenantDataSourceByFile\"/>"
                + "<bean id=\"routingDataSource\" class=\"com.drarenor.app.dao.datasource.DWTenantRoutingDataSource\">"
                + "<property name=\"multipleDataSources\" ref=\"tenantDataSource\"/></bean></beans>");
        // Set last, once every file exists; the test relies on the application finding its folder
        // through user.dir.
        System.setProperty("user.dir", root.toString());
    }

    /**
     * Each call opens a new HttpClient and posts to the real port, so requests pass through the
     * whole servlet stack.
     */
    private HttpResponse<String> post(String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void loadedModulesGetTheirTenantDataSourcesAgainAndAnotherAppIsRefused() throws Exception {
        // a module is loaded (its Spring context built) by the first call of its services
        assertEquals(200, post("/restful/service/demo/IDemoService/hello", "{\"name\":\"dap\"}").statusCode());
        // Both forms of the modules list must give the same result, and the second pass renews
        // data sources that the first pass already renewed.
        for (String modules : new String[] { "\"demo\"", "\"*\"" }) {
            HttpResponse<String> answer = post("/api/app/tenant/datasource/update", "{\"params\":{\"appId\":\"dsApp\",\"modules\":[" + modules + "]}}");
            DocumentContext result = JsonPath.parse(answer.body());
            assertEquals(true, result.read("$.response.success"), answer.body());
            // Per-module results sit under data[0].data, keyed by module name. Each has its own
            // success flag and a data map from base type name to concrete class.
            assertEquals(true, result.read("$.response.data[0].data.demo.success"), answer.body());
            assertEquals("com.drarenor.app.dao.datasource.DWTenantDataSourceByFile", result.read("$.response.data[0].data.demo.data.DWAbstractTenantDataSource"));
            assertEquals("com.drarenor.app.dao.datasource.DWTenantRoutingDataSource", result.read("$.response.data[0].data.demo.data.AbstractRoutingDataSource"));
        }
        HttpResponse<String> refused = post("/api/app/tenant/datasource/update", "{\"params\":{\"appId\":\"otherApp\",\"modules\":[\"*\"]}}");
        // otherApp differs from the configured dsApp, so the whole request fails with HTTP 500 and
        // the mismatch message.
        assertEquals(500, refused.statusCode());
        assertEquals("request body appId(otherApp) not equal to dsApp", JsonPath.read(refused.body(), "$.errorMessage"));
    }
}
