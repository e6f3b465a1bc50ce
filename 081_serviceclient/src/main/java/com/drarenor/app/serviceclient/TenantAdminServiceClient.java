/*
 * Manages a gateway's registration with the SaaS side and the queue topics it listens on.
 * Registration and re-registration each build a persistent-connection client to SaaS and return
 * its JSON reply. The retrying form repeats re-registration until the reply's result flag is true
 * or the retries are used up. registerTopic builds a topic name from the current tenant id, the
 * gateway id and a command, then hands the receiver to the topic manager bean.
 */
package com.drarenor.app.serviceclient;

import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.persistconn.TenantIdProvider;
import com.drarenor.app.persistconn.client.DWPersistconnClient;
import com.drarenor.app.queue.Command;
import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueReceiver;
import com.drarenor.app.queue.DWQueueTopicManager;
import com.drarenor.app.queue.TopicBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class TenantAdminServiceClient {
    private static final String TAG = "[TenantAdminServiceClient] ";
    private static Log log = LogFactory.getLog(TenantAdminServiceClient.class);

    public String registerGateway(String userId, String password, String gatewayName, String apName) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toSaas().register(userId, password, gatewayName, apName).build();
        String result = persistconnClient.invoke();
        return result;

    }

    public String reRegisterGateway(String gatewayId, String gatewayName, String apName) throws Exception {
        log.info(TAG + "reRegisterGateway start");
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toSaas().reRegister(gatewayId, gatewayName, apName).build();
        String reRegisterResult = persistconnClient.invoke();

        // The reply must be a JSON object with a boolean "result" and a string "description".
        // org.json's getters throw a JSONException if either is missing, so a malformed reply
        // fails the call instead of being logged.
        JSONObject jo = new JSONObject(reRegisterResult);
        boolean result = jo.getBoolean("result");
        String message = jo.getString("description");

        log.info(TAG + String.format("reRegister: %b, description: %s", result, message));
        return reRegisterResult;
    }

    public String reRegisterGateway(String gatewayId, String gatewayName, String apName, int retryTimes, int intervalSec) throws Exception {
        log.info(TAG + "retryTimes: " + retryTimes + ", intervalSec: " + intervalSec);
        String reRegisterResult = reRegisterGateway(gatewayId, gatewayName, apName);
        JSONObject jo = new JSONObject(reRegisterResult);
        boolean result = jo.getBoolean("result");

        // With retryTimes 3, at most four calls are made: the first plus three retries, with a
        // sleep after the first and second retry but not the third. retryTimes 0 returns the first
        // reply. A negative retryTimes never equals retryCount, so retries go on until one
        // succeeds.
        if (!result && retryTimes != 0) {
            int retryCount = 0;
            while (!result) {
                retryCount++;
                log.info(TAG + "reRegister retry: " + retryCount);
                reRegisterResult = reRegisterGateway(gatewayId, gatewayName, apName);
                jo = new JSONObject(reRegisterResult);
                result = jo.getBoolean("result");
                if (result) return reRegisterResult;

                if (retryCount == retryTimes) {
                    return reRegisterResult;

                } else {
                    Thread.sleep(intervalSec * 1000); //seconds
                }
            }
        } else {
            return reRegisterResult;
        }
        return reRegisterResult;
    }

    public void registerTopic(String gatewayId, Command command, DWQueueReceiver receiver) throws Exception {
        String tenantId = TenantIdProvider.getTenantId();

        // The topic name depends on the current tenant id, the gateway id and the command's string
        // form, so TenantIdProvider must yield the right tenant at call time.
        String topic = new TopicBuilder(tenantId, gatewayId).setNext(command.toString()).build();

        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();

        DWQueueTopicManager topicManager = context.getBean(DWQueueTopicManager.class);

        topicManager.register(topic, receiver);
    }
}
