package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueTenantProducer;

import org.springframework.context.ApplicationContext;

/**
 * Re-registers a gateway from a dot-separated message.
 */
public class ReRegister extends DWPersistconnClient{
    public ReRegister(String message){
        this._message = message;
    }

    @Override
    public String invoke() throws Exception {
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        DWQueueTenantProducer tenantProducer = context.getBean(DWQueueTenantProducer.class);
        // The message must be "tenantId.gatewayId.gatewayName.apName". No part may contain a dot,
        // and fewer than four parts throws.
        String tenantId = _message.split("\\.")[0];
        String gatewayId = _message.split("\\.")[1];
        String gatewayName = _message.split("\\.")[2];
        String apName = _message.split("\\.")[3];

        String result = tenantProducer.onReRegister(tenantId, gatewayId, gatewayName, apName);
        return result;
    }
}
