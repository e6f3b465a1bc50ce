/*
 * Turns a DWFile into a JSON object with fileName and fileByteArray fields, each serialized
 * through the Gson context. Constructing the single allowed instance registers it with
 * DWGsonProvider as the adapter for DWFile.
 */
package com.drarenor.app.service;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.container.exceptions.DWSingletonAlreadyExistsException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DWFileSerializer implements JsonSerializer<DWFile>{
    /**
     * Set by the first constructor call, so any later construction throws
     * DWSingletonAlreadyExistsException before registering again.
     */
    private static DWFileSerializer singleton;
    
    public DWFileSerializer(){
        if(singleton != null)
            throw new DWSingletonAlreadyExistsException(this);
        singleton = this;
        
        // 註冊Serializer
        DWGsonProvider.registerTypeAdapter(DWFile.class, this);
    }

    @Override
    public JsonElement serialize(DWFile src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject file = new JsonObject();
        try {
            file.add("fileName", context.serialize(src.getFileName()));
            file.add("fileByteArray", context.serialize(src.getFileByteArray()));
            
            return file;
        } catch (Exception ex) {
            // Any exception from either field's serialization is replaced by this
            // DWRuntimeException, which does not carry the original cause.
            throw new DWRuntimeException("DWFileSerializer serialize DWFile fialed!");
        }
    }
}
