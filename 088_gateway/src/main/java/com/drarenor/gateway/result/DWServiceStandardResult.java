/*
 * Builds the standard response envelope as a map. It holds the status code and reason phrase and
 * the response itself. It also holds the profile, UUID and duration taken from the current service
 * context. Extra entries are copied in first, so the fixed keys overwrite any extra entry with the
 * same name.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.json.DWJsonConfig;
import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

public final class DWServiceStandardResult {

    public static Object create(Object originalResult) {
        return create(HttpStatus.OK, originalResult, null);
    }

    public static Object create(final HttpStatus status, Object originalResult, Map<String, Object> extraInfo) {
        final HashMap<String, Object> standardResult = new HashMap<>();

        Object profile = DWServiceContext.getContext().getProfile();

        Object uuid = DWServiceContext.getContext().getUUID();

        HttpStatus handleStatus = status;
        // A null status falls back to 200 OK.
        if (null == status) {
            handleStatus = HttpStatus.OK;
        }

        if (null != extraInfo) {
            standardResult.putAll(extraInfo);
        }

        standardResult.put("status", handleStatus.value());
        standardResult.put("statusDescription", handleStatus.getReasonPhrase());
        Object response = originalResult;

        // A null response becomes an empty string only when the JSON config asks for it. A null
        // profile or uuid always becomes an empty string.
        if (DWJsonConfig.getStandardResultNullToEmptyStr()) {
            response = originalResult==null? "" : originalResult;
        }
        standardResult.put("response", response);
        standardResult.put("profile", profile==null? "" : profile);
        standardResult.put("uuid", uuid==null? "" : uuid);
        standardResult.put("duration", DWServiceContext.getContext().getDuration());

        return standardResult;
    }
}
