package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a {@link UsageCalculatorCycleType} from JSON: {"id":"daily",...} is a {@link DailyCycleType};
 * another id, or none, reads as null, which the calculator refuses.
 */
public class UsageCalculatorCycleTypeDeserializer implements JsonDeserializer<UsageCalculatorCycleType> {

    public static final String MEMBER_ID = "id";

    @Override
    public UsageCalculatorCycleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON that is not an object, such as a bare string or null, yields no id.
        JsonElement id = json.isJsonObject() ? json.getAsJsonObject().get(MEMBER_ID) : null;
        // The id must be a primitive, because getAsString throws on an object or array.
        boolean daily = id != null && id.isJsonPrimitive() && DailyCycleType.ID.equals(id.getAsString());
        // Deserializing to the concrete class keeps this deserializer from being called again for
        // the same element.
        return daily ? context.deserialize(json, DailyCycleType.class) : null;
    }
}
