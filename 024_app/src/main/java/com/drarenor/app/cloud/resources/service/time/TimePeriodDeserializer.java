/*
 * Gson deserializer that chooses the concrete TimePeriod class from the JSON "type" member.
 * Classes must be registered by type name beforehand. deserialize looks up the name and hands the
 * whole object to the context for that class. JSON null gives null, while any non-object or
 * unknown or missing type throws JsonParseException that lists the registered names.
 */
package com.drarenor.app.cloud.resources.service.time;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a {@link TimePeriod} from JSON: the "type" member picks the registered class.
 */
public class TimePeriodDeserializer implements JsonDeserializer<TimePeriod> {

    public static final String MEMBER_TYPE = "type";

    /**
     * LinkedHashMap keeps registration order, so error messages list the types in that order.
     * Registering a name twice replaces the earlier class.
     */
    private final Map<String, Class<? extends TimePeriod>> types = new LinkedHashMap<>();

    public void register(String type, Class<? extends TimePeriod> timePeriodClass) {
        this.types.put(type, timePeriodClass);
    }

    @Override
    public TimePeriod deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            throw new JsonParseException(String.format("Time period must be an object with a type of %s: %s", this.types.keySet(), json));
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement type = object.get(MEMBER_TYPE);
        // A type that is an object or array is treated as unknown rather than read with
        // getAsString.
        Class<? extends TimePeriod> timePeriodClass = type == null || !type.isJsonPrimitive() ? null : this.types.get(type.getAsString());
        if (timePeriodClass == null) {
            throw new JsonParseException(String.format("Time period type=%s is not one of %s", type, this.types.keySet()));
        }
        return context.deserialize(object, timePeriodClass);
    }
}
