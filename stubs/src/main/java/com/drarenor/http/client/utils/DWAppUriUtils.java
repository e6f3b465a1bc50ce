// Stand-in for the maker's DW HTTP client library (com.drarenor.http): base URLs of the platform's
// services, read from the setting "<name>Url" (Spring environment, else a system property).
package com.drarenor.http.client.utils;

import org.springframework.core.env.Environment;

public final class DWAppUriUtils {

    private static volatile Environment environment;

    private DWAppUriUtils() {
    }

    public static void setEnvironment(Environment environment) {
        DWAppUriUtils.environment = environment;
    }

    public static String getIAMUri() {
        return getUri("iam");
    }

    /** The base URL of the named service, without a trailing slash. */
    public static String getUri(String serviceName) {
        String key = serviceName + "Url";
        String url = environment == null ? null : environment.getProperty(key);
        if (url == null) {
            url = System.getProperty(key);
        }
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("No URL set for service '" + serviceName + "' (setting " + key + ")");
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
