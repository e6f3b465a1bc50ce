/*
 * Holds server connection settings as strings with defaults: port 8085, accept count 100, max
 * connections 10000, min spare threads 10, max threads 200, and relaxed path and query character
 * lists. Nothing here parses or checks the values, so a non-numeric string is stored as it is.
 */
package com.drarenor.gateway.server;

public class DWTomcatProperties {
    /**
     * These constants only seed the instance fields below; setters change a single instance and
     * leave the constants as they are.
     */
    private static final String DEFAULT_PORT = "8085";
    private static final String ACCEPT_COUNT = "100";
    private static final String MAX_CONNECTIONS = "10000";
    private static final String MIN_SPARE_THREADS = "10";
    private static final String MAX_THREADS = "200";

    /**
     * Both relaxed character defaults are empty strings, not null, so the getters return a
     * non-null value until a setter replaces it.
     */
    private static final String RELAXED_PATH_CHARS = "";
    private static final String RELAXED_QUERY_CHARS = "";

    private String port = DEFAULT_PORT;
    private String acceptCount = ACCEPT_COUNT;
    private String maxConnections = MAX_CONNECTIONS;
    private String minSpareThreads = MIN_SPARE_THREADS;
    private String maxThreads = MAX_THREADS;
    private String relaxedPathChars = RELAXED_PATH_CHARS;
    private String relaxedQueryChars = RELAXED_QUERY_CHARS;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAcceptCount() {
        return acceptCount;
    }

    public void setAcceptCount(String acceptCount) {
        this.acceptCount = acceptCount;
    }

    public String getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }

    public String getMinSpareThreads() {
        return minSpareThreads;
    }

    public void setMinSpareThreads(String minSpareThreads) {
        this.minSpareThreads = minSpareThreads;
    }

    public String getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(String maxThreads) {
        this.maxThreads = maxThreads;
    }

    public String getRelaxedPathChars() {
        return relaxedPathChars;
    }

    public void setRelaxedPathChars(String relaxedPathChars) {
        this.relaxedPathChars = relaxedPathChars;
    }

    public String getRelaxedQueryChars() {
        return relaxedQueryChars;
    }

    public void setRelaxedQueryChars(String relaxedQueryChars) {
        this.relaxedQueryChars = relaxedQueryChars;
    }
}
