/*
 * Runs StatisticsCenterEntryPoint on a random port from a temporary root. The root holds
 * application/conf (properties and a copied spring-application.xml) and a dashboard module folder
 * with a jar built from the compiled com/drarenor/app/dashboard classes. The static @BeforeAll
 * runs before the Spring context is loaded for the first test instance. It recreates the MariaDB
 * database dap_dashboard from four classpath scripts, starts IamStandIn and WeatherStandIn on free
 * ports, and sets user.dir and other system properties. Each test posts JSON through call to
 * /restful/service/dashboard/<service>/<method> with the dash-token header, and reads the answers
 * with JsonPath.
 */
package com.drarenor.app.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.StatisticsCenterEntryPoint;
import com.drarenor.app.dashboard.service.impl.ScreenService;
import com.drarenor.app.event.ModuleFolders;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import standin.IamStandIn;
import standin.WeatherStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The dashboard as a module of the modular web program: a screen saved through IScreenService is read
 * back (MariaDB database dap_dashboard from the shipped SQL), the weather comes from the stand-in API.
 */
@SpringBootTest(classes = StatisticsCenterEntryPoint.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class DashboardModuleTest {

    /**
     * This is the server URL with no database. Setup connects to it as root, and the program gets
     * it with dap_dashboard appended.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";

    @TempDir
    static Path root;

    static IamStandIn iam;
    static WeatherStandIn weather;

    @LocalServerPort
    int port;

    @BeforeAll
    static void start() throws Exception {
        // Dropping and recreating the database leaves it empty at each run, which the single-match
        // assertion on screen names relies on.
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS dap_dashboard");
            c.createStatement().execute("CREATE DATABASE dap_dashboard");
            // setCatalog moves the connection into the new database, so the scripts create their
            // tables there.
            c.setCatalog("dap_dashboard");
            ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/dw_rdbms.sql"));
            ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/dw_screen.sql"));
            // the statistics center's tables, which the program reads at start
            ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/crusc_indicator.sql"));
            ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/crusc_data_sync_configuration.sql"));
        }
        // The IAM server knows dash-token, the token that call sends with every request.
        iam = new IamStandIn(0);
        iam.addToken("dash-token", "u1", "1001");
        // iamUrl is set as a system property so the program reads it when the context starts.
        System.setProperty("iamUrl", iam.getUrl());
        weather = new WeatherStandIn(0);
        // Only Taipei has an entry, so any other city gets no weather from this server.
        weather.put("Taipei", "{\"city\":\"Taipei\",\"weather\":\"rain\"}");
        // serverPort=0 and a pool of one to four connections to dap_dashboard.
        ModuleFolders.write(root, "application/conf/application.properties", String.join("\n", "appId=dashboardApp", "serverPort=0",
                "jdbcDriverClassName=org.mariadb.jdbc.Driver", "dbUrl=" + DB + "dap_dashboard", "dbUsername=root", "dbPassword=",
                "dbConnectionInitialSize=1", "dbConnectionMinIdle=1", "dbConnectionMaxTotal=4", "dbConnectionMaxWaitMillis=10000"));
        // The source path is relative to the working folder the tests run from, and the copy
        // happens before user.dir is changed.
        Files.copy(Path.of("024_app/src/main/resources/spring-application.xml"), root.resolve("application/conf/spring-application.xml"));
        Path module = root.resolve("application/module/dashboard");
        // The base URL ends in "city=", so the queried city follows it, e.g.
        // .../weather?city=Taipei.
        ModuleFolders.write(module, "conf/module.properties", "dashBoardWeatherBaseUrl=" + weather.getUrl() + "/weather?city=\n");
        // The classes under com/drarenor/app/dashboard, from the folder or jar that ScreenService
        // was loaded from, are packed into a jar named dashboard in the module folder.
        ModuleFolders.jarClasses(module, "dashboard", Path.of(ScreenService.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "com/drarenor/app/dashboard");
        // With user.dir at the root, the program finds application/conf and application/module
        // when it starts.
        System.setProperty("user.dir", root.toString());
        // the dw-dao interceptor's tenant tag (README: JVM option of the DAO)
        System.setProperty("server.tenant.columnname", "tenantsid");
    }

    @AfterAll
    static void stop() {
        iam.close();
        weather.close();
    }

    /**
     * On a status other than 200, the assertion shows the body as its message. Otherwise call
     * returns the body text.
     */
    private String call(String service, String method, String body) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/restful/service/dashboard/" + service + "/" + method))
                .header("token", "dash-token").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    @Test
    void screenSavedThroughTheServiceIsReadBack() throws Exception {
        // The request carries one screen row and one unit row but no screen_id. The id is read
        // back from the list.
        call("IScreenService", "post", "{\"params\":{\"dw_screen\":{\"screen_name\":\"Sales\",\"screen_type\":\"PATH\",\"app_id\":\"CRM\"},"
                + "\"dw_screen_unit\":[{\"unit_name\":\"chart\",\"which_screen\":\"PATH\",\"file_name\":\"chart.json\"}]}}");
        String list = call("IScreenService", "getList", "{}");
        // The filter picks the screen_id of rows named Sales. Exactly one is expected because the
        // database was recreated.
        List<String> ids = JsonPath.read(list, "$.response.data.dw_screen[?(@.screen_name == 'Sales')].screen_id");
        assertEquals(1, ids.size(), list);

        // The deep scan ".." finds app_id and file_name wherever they sit in the nested answer,
        // screen row or unit row.
        String screen = call("IScreenService", "get", "{\"params\":{\"screen_id\":\"" + ids.get(0) + "\"}}");
        assertTrue(JsonPath.<List<String>>read(screen, "$.response.data..app_id").contains("CRM"), screen);
        assertTrue(JsonPath.<List<String>>read(screen, "$.response.data..file_name").contains("chart.json"), screen);
    }

    @Test
    void weatherComesFromTheWeatherApi() throws Exception {
        String answer = call("IWeatherService", "get", "{\"params\":{\"queryString\":\"Taipei\"}}");
        assertEquals("rain", JsonPath.read(answer, "$.response.data.weather"), answer);
        // An unknown city still answers status 200, but with data.success set to false.
        String unknown = call("IWeatherService", "get", "{\"params\":{\"queryString\":\"Atlantis\"}}");
        assertEquals(Boolean.FALSE, JsonPath.read(unknown, "$.response.data.success"), unknown);
    }
}
