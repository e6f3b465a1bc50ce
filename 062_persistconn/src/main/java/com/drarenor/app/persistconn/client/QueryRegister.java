/*
 * Looks up a tenant's gateway registrations through the SaaS queue producer, parsing the tenant id
 * and an optional apName out of the message, and returns the producer's text result.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueSaasProducer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqSaasProducer;

import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

public class QueryRegister extends DWPersistconnClient{
    public QueryRegister(String topic, String message){
        this._topic = topic;
        this._message = message;
        this._timeout = 30;
		this._timeoutUnit = TimeUnit.SECONDS;
    }

    @Override
    public String invoke() throws Exception {
        
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        // The cast requires the SaaS producer bean to be the RabbitMQ implementation; any other
        // type throws ClassCastException.
        DWRabbitmqSaasProducer publicProducer = (DWRabbitmqSaasProducer) context.getBean(DWQueueSaasProducer.class);
        // The message is "tenantId.apName", or the tenant id alone to list every gateway of the
        // tenant.
        String tenantId = _message.split("\\.")[0];
        // For t1.erp this gives apName erp; for t1.erp.x the third part is ignored.
        String apName = _message.contains(".") ? _message.split("\\.")[1] : null;
        
        String result = publicProducer.queryRegister(tenantId, apName);
        return result;
    }
}
