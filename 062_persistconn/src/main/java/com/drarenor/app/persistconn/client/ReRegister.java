/*
 * Re-registers an existing gateway with the tenant queue producer. It reads the tenant id, gateway
 * id, gateway name and apName from a JSON message and returns the producer's text result.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueTenantProducer;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Re-registers a gateway from the builder's JSON message.
 */
public class ReRegister extends DWPersistconnClient{
    public ReRegister(String message){
        this._message = message;
    }

    @Override
    public String invoke() throws Exception {
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        DWQueueTenantProducer tenantProducer = context.getBean(DWQueueTenantProducer.class);
        // The message is the builder's JSON of tenantId, gatewayId, gatewayName and apName.
        JSONObject registration = new JSONObject(_message);
        // optString returns an empty string for a missing key, so absent fields are passed on as
        // empty text; a message that is not a JSON object throws JSONException when it is parsed.
        String tenantId = registration.optString("tenantId");
        String gatewayId = registration.optString("gatewayId");
        String gatewayName = registration.optString("gatewayName");
        String apName = registration.optString("apName");

        String result = tenantProducer.onReRegister(tenantId, gatewayId, gatewayName, apName);
        return result;
    }
}
