/*
 * Produces success results whose code and SQL code are "0" and whose description is "OK". Each
 * result carries a data map that is either supplied directly, built from one key and value, or
 * obtained by converting an arbitrary parameter object into a map.
 */
package com.drarenor.dapopsdemo.util;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWEAIResult;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public final class DWEAIResultBuilder {

    DWEAIResultBuilder(){}

    public static DWEAIResult buildByParam(final Object parameter) {

        Gson gson = DWGsonProvider.getGson();

        DWEAIResult eaiResult = new DWEAIResult();
        eaiResult.setCode("0");
        eaiResult.setSqlCode("0");
        eaiResult.setDescription("OK");
        // The parameter is serialized to JSON and parsed back as Map<String, Object>, so the
        // object's JSON fields become map entries.
        eaiResult.setParameterUnderStd_data(gson.fromJson(gson.toJson(parameter), new TypeToken<Map<String, Object>>() {
        }.getType()));

        return eaiResult;
    }

    public static DWEAIResult build(String key, Object value) {
        // A single-entry mutable HashMap wraps the pair, then the map overload builds the result.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(key, value);
        return build(dataMap);
    }

    public static DWEAIResult build(Map<String, Object> data) {

        DWEAIResult eaiResult = new DWEAIResult();
        eaiResult.setCode("0");
        eaiResult.setSqlCode("0");
        eaiResult.setDescription("OK");
        eaiResult.setParameterUnderStd_data(data);

        return eaiResult;
    }

}
