package com.drarenor.app.dao.serializer;

import com.drarenor.app.container.exceptions.DWSingletonAlreadyExistsException;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryElement;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * 自定义DWQueryElement的序列化与反序列化机制
 */
public class DWQueryElementDeserializer implements JsonSerializer<DWQueryElement>, JsonDeserializer<DWQueryElement> {
    /**
     * Only one instance may exist because constructing it registers it globally as the Gson
     * adapter for DWQueryElement.
     */
    private static DWQueryElementDeserializer singleton;

    public DWQueryElementDeserializer() {
        // A second construction throws instead of re-registering the adapter.
        if (singleton != null)
            throw new DWSingletonAlreadyExistsException(this);

        singleton = this;
        DWGsonProvider.registerTypeAdapter(DWQueryElement.class, this);
    }

    /**
     * 序列化，以对象的实际类型进行序列化
     *
     * @param src       the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context   the serialization context
     * @return a JsonElement corresponding to the specified object.
     */
    @Override
    public JsonElement serialize(DWQueryElement src, Type typeOfSrc, JsonSerializationContext context) {
        // Serialising by the runtime class keeps subclass fields and avoids recursing back into
        // this adapter for the abstract type.
        JsonElement result = context.serialize(src, src.getClass());
        return result;
    }

    /**
     * 反序列化
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context the deserialization context
     * @return a deserialized object of the specified type typeOfT which is a subclass of T
     * @throws JsonParseException
     */
    @Override
    public DWQueryElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // 由是否存在 joinOperator 判断反序列化的对象
        JsonObject jsonObject = json.getAsJsonObject();
        // The presence of "joinOperator" marks a condition group; any other object is read as a
        // single field condition.
        boolean hasOperator = jsonObject.has("joinOperator");
        if (hasOperator) {
            return context.deserialize(jsonObject, DWQueryCondition.class);
        } else {
            return context.deserialize(jsonObject, DWQueryField.class);
        }
    }
}
