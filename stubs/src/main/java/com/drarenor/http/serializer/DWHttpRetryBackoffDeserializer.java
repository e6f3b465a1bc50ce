// Stand-in for the maker's DW HTTP client library (com.drarenor.http): reads a retry backoff from JSON by its registered "type".
package com.drarenor.http.serializer;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWHttpRetryBackoffDeserializer implements JsonDeserializer<DWHttpRetryBackoff> {

    private static final Map<String, Class<? extends DWHttpRetryBackoff>> TYPES = new ConcurrentHashMap<>();

    public static void register(String type, Class<? extends DWHttpRetryBackoff> backoffClass) {
        TYPES.put(type, backoffClass);
    }

    @Override
    public DWHttpRetryBackoff deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : null;
        Class<? extends DWHttpRetryBackoff> backoffClass = type == null ? null : TYPES.get(type);
        if (backoffClass == null) {
            throw new JsonParseException("Unknown retry backoff type: " + type);
        }
        return context.deserialize(object, backoffClass);
    }
}
