// Stand-in for the maker's DW HTTP client library (com.drarenor.http): a failed call to an outside
// API, with the source API's status and body kept as an instructor.
package com.drarenor.http.client.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class DWExternalAPIHttpFailedException extends DWHttpFailedException {

    public static final String INSTRUCTOR_SOURCE_API = "sourceAPI";

    private final Map<String, Object> instructors = new LinkedHashMap<>();

    public DWExternalAPIHttpFailedException(String url, int statusCode, String entityString) {
        this(String.format("External API failed: %s (status %s)", url, statusCode), url, statusCode, entityString);
    }

    public DWExternalAPIHttpFailedException(String message, String url, int statusCode, String entityString) {
        super(message, url, statusCode, entityString);
        Map<String, Object> sourceApi = new LinkedHashMap<>();
        sourceApi.put("url", url);
        sourceApi.put("status", statusCode);
        Map<?, ?> body = getEntity(Map.class);
        if (body != null) {
            sourceApi.put("response", body);
        }
        instructors.put(INSTRUCTOR_SOURCE_API, sourceApi);
    }

    public Map<String, Object> getInstructors() {
        return instructors;
    }
}
