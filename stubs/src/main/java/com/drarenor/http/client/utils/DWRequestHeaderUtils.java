// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the headers that platform APIs
// require: this app's IAM token (DWHttpClientProperties) and the user token of the web request being
// served, if any. Each call returns a new map that the caller may change.
package com.drarenor.http.client.utils;

import com.drarenor.http.client.DWHttpClientProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class DWRequestHeaderUtils {

    public static final String HEADER_APP_TOKEN = "digi-middleware-auth-app";
    public static final String HEADER_USER_TOKEN = "digi-middleware-auth-user";
    public static final String HEADER_TOKEN = "token";

    private DWRequestHeaderUtils() {
    }

    /** Headers for IAM-protected platform APIs. */
    public static Map<String, String> getIamApiRequiredHeaders() {
        Map<String, String> headers = new HashMap<>();
        putAppToken(headers);
        String userToken = currentUserToken();
        if (userToken != null) {
            headers.put(HEADER_USER_TOKEN, userToken);
        }
        return headers;
    }

    /** Headers for DAP application APIs. */
    public static Map<String, String> getDapApiRequiredHeaders() {
        Map<String, String> headers = new HashMap<>();
        putAppToken(headers);
        String userToken = currentUserToken();
        if (userToken != null) {
            headers.put(HEADER_TOKEN, userToken);
        }
        return headers;
    }

    private static void putAppToken(Map<String, String> headers) {
        DWHttpClientProperties properties = DWHttpClientProperties.getProperties();
        if (properties != null && properties.getIamApToken() != null && !properties.getIamApToken().isEmpty()) {
            headers.put(HEADER_APP_TOKEN, properties.getIamApToken());
        }
    }

    private static String currentUserToken() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        String token = request.getHeader(HEADER_TOKEN);
        return token != null ? token : request.getHeader(HEADER_USER_TOKEN);
    }
}
