// Stand-in for the maker's LMC (log management center) client library (com.drarenor.dap.middleware.lmc): JSON reading with Jackson.
package com.drarenor.dap.middleware.lmc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /** Reads the JSON text as the given type; text that is not such JSON throws IllegalArgumentException. */
    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not valid JSON for " + type.getType() + ": " + e.getOriginalMessage(), e);
        }
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
