package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * What the statistics center's program tests share: their own database made from the shipped SQL,
 * statements on it, and a service call of the program as a user of a token.
 */
public final class CloudResourcesTestSupport {

    /**
     * Server URL without a database. Most methods append the name; createDatabase switches to it
     * with USE.
     */
    public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";

    private CloudResourcesTestSupport() {
    }

    /** Drops and creates the database, then runs the SQL files of the class path in it (comments -- and #). */
    public static void createDatabase(String database, String... sqlFiles) throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB, "root", "");
                Statement statement = connection.createStatement()) {
            // The name is joined into the SQL text, so it must be a plain identifier.
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
            // The connection was opened without a database, so USE makes the scripts run in the
            // new one.
            statement.execute("USE " + database);
            for (String sqlFile : sqlFiles) {
                // The two false flags mean a failing statement stops the script and a failed DROP
                // is not ignored.
                ScriptUtils.executeSqlScript(connection, new EncodedResource(new ClassPathResource(sqlFile)), false, false,
                        new String[] {"--", "#"}, ";", "/*", "*/");
            }
        }
    }

    public static void update(String database, String sql, Object... parameters) throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB + database, "root", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters count from 1.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }

    /** The first column of each row the query answers, in its order. */
    public static List<String> rows(String database, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(MARIADB + database, "root", "");
                Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                rows.add(result.getString(1));
            }
        }
        return rows;
    }

    /** Waits up to 60 s for the query to answer a row; returns its first column, or null. */
    public static String awaitValue(String database, String sql, Object... parameters) throws Exception {
        // A 60000 ms deadline with 300 ms pauses allows about 200 tries. do-while always makes at
        // least one try, each on a new connection.
        long deadline = System.currentTimeMillis() + 60000;
        do {
            try (Connection connection = DriverManager.getConnection(MARIADB + database, "root", "");
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < parameters.length; i++) {
                    statement.setObject(i + 1, parameters[i]);
                }
                try (ResultSet row = statement.executeQuery()) {
                    if (row.next()) {
                        // A SQL NULL in the column also returns null, the same as a timeout.
                        return row.getString(1);
                    }
                }
            }
            Thread.sleep(300);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /**
     * POSTs the body to /restful/service/CloudResources/{path} with the token and checks that it
     * answers HTTP 200.
     *
     * @return the answer's JSON
     */
    public static DocumentContext call(int port, String token, String path, String body) throws Exception {
        return JsonPath.parse(new String(download(port, token, path, body), StandardCharsets.UTF_8));
    }

    /**
     * POSTs as {@link #call} does.
     *
     * @return the answer's bytes (e.g. a report's file)
     */
    public static byte[] download(int port, String token, String path, String body) throws Exception {
        // The path is appended unescaped, so it must be URL-safe as given.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/restful/service/CloudResources/" + path))
                .header("token", token).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // The answer's body is the failure message, so a non-200 status shows what the server
        // replied.
        assertEquals(200, answer.statusCode(), new String(answer.body(), StandardCharsets.UTF_8));
        return answer.body();
    }
}
