package com.drarenor.app.log;

import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.service.DWEAIResult;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the application's DAP log records of EAI calls.
 */
public class DapLogUtils {

    /**
     * The record of an EAI callback: its req_id is the call's digi-reqid, its one step has the
     * given type as state code, the headers (tokens, secrets and auth values left out) and the
     * result's std_data as body. Request and service name the digi-host and digi-service headers.
     */
    public static DapLogDto getDapCallbackLog(String type, DWEAIResult result, Map<String, Object> headers) {
        Gson gson = DWGsonProvider.getGson();
        Map<String, String> logHeaders = new LinkedHashMap<>();
        // headers must not be null.
        headers.forEach((name, value) -> {
            // Matched ignoring case, so names like Access-Token or X-Auth-User are left out too.
            String lower = name.toLowerCase();
            if (!(lower.contains("token") || lower.contains("secret") || lower.contains("auth"))) {
                logHeaders.put(name, String.valueOf(value));
            }
        });
        // Put last, so it replaces any digi-srvcode header passed in. A result without one is
        // logged as success.
        logHeaders.put("digi-srvcode", result.getDigiSrvcodeOrDefault(DigiSrvcode.success).value());
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("state_code", type);
        item.put("platform_time", String.valueOf(System.currentTimeMillis()));
        item.put("headers", logHeaders);
        item.put("body", gson.toJson(result.getStdData()));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("req_id", headers.get("digi-reqid"));
        // digi-host and digi-service must hold JSON objects; other text makes Gson throw.
        record.put("request", headers.get("digi-host") == null ? null : gson.fromJson(String.valueOf(headers.get("digi-host")), Map.class));
        record.put("service", headers.get("digi-service") == null ? null : gson.fromJson(String.valueOf(headers.get("digi-service")), Map.class));
        record.put("logs", List.of(item));
        // The round trip through a JSON tree maps the keys onto DapLogDto's snake_case fields.
        // time stays 0.
        return gson.fromJson(gson.toJsonTree(record), DapLogDto.class);
    }
}
