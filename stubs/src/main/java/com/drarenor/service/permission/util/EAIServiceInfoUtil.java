// Stand-in for the maker's service-permission client library (com.drarenor.service.permission), a sign-in service client: reads the service name from an EAI "digi-service" header (JSON).
package com.drarenor.service.permission.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class EAIServiceInfoUtil {

    private EAIServiceInfoUtil() {
    }

    /** The "name" (else "service_name") of the header's JSON; null when it has none or is no JSON. */
    public static String getServiceName(String serviceInfo) {
        try {
            JSONObject service = new JSONObject(serviceInfo);
            String name = service.optString("name", null);
            return name != null ? name : service.optString("service_name", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
