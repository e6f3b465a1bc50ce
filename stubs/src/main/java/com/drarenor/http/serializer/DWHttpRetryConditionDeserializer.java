// Stand-in for the maker's DW HTTP client library (com.drarenor.http): reads a retry condition from JSON by its "type": the
// registered class's simple name less "DWHttpRetry" and "Condition", first letter lower case
// (DWHttpRetryResponseStatusesCondition → "responseStatuses").
package com.drarenor.http.serializer;

import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWHttpRetryConditionDeserializer implements JsonDeserializer<DWHttpRetryCondition> {

    private static final Map<String, Class<? extends DWHttpRetryCondition>> TYPES = new ConcurrentHashMap<>();

    public static void register(Class<? extends DWHttpRetryCondition> conditionClass) {
        String name = conditionClass.getSimpleName().replaceFirst("^DWHttpRetry", "").replaceFirst("Condition$", "");
        TYPES.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), conditionClass);
    }

    @Override
    public DWHttpRetryCondition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : null;
        Class<? extends DWHttpRetryCondition> conditionClass = type == null ? null : TYPES.get(type);
        if (conditionClass == null) {
            throw new JsonParseException("Unknown retry condition type: " + type);
        }
        return context.deserialize(object, conditionClass);
    }
}
