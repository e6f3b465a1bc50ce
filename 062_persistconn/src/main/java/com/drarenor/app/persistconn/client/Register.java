/*
 * Registers a new gateway for a tenant. It logs in to IAM with the user id and password from a
 * JSON message, takes the tenant id from the login response, and passes that id with the gateway
 * name and apName to the tenant queue producer. A failed login returns a JSON refusal without
 * reaching the producer.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueTenantProducer;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class Register extends DWPersistconnClient{
    public Register(String message){
        this._message = message;
    }

    @Override
    public String invoke() throws Exception {
        
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        DWQueueTenantProducer tenantProducer = context.getBean(DWQueueTenantProducer.class);        
        // The message is the builder's JSON of userId, password, gatewayName and apName.
        JSONObject registration = new JSONObject(_message);
        String userId = registration.optString("userId");
        String password = registration.optString("password");
        String gatewayName = registration.optString("gatewayName");
        String apName = registration.optString("apName");
        
        // The login asks for a token identity with userId and password; only the tenant id of the
        // reply is used afterwards.
        String path = "/api/iam/v2/identity/login";
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("userId", userId);
        parameter.put("password", password);
        parameter.put("identityType", "token");
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.setInvokeURL(path);
        serviceModel.setParams(parameter);

        HttpResponseModel iamResponse = (HttpResponseModel) IAMService.invoke(serviceModel);
        int httpStatusCode = iamResponse.getHttpStatusCode();
        // Any status but 200 counts as failure, including other 2xx codes, and yields result false
        // with an empty tenantId and gatewayId and a fixed description.
        if(httpStatusCode != 200){
            JSONObject jo = new JSONObject();
            jo.put("result", false);
            jo.put("tenantId", "");
            jo.put("gatewayId", "");
            jo.put("description", "帳號/密碼錯誤");
            return jo.toString();
        }
        String responseBody = iamResponse.getResponseBody();
        JSONObject responseJson = new JSONObject(responseBody);        
        // A reply without tenantId registers with an empty tenant id instead of failing.
        String tenantId = responseJson.optString("tenantId", "");
        String result = tenantProducer.onRegister(tenantId, gatewayName, apName);
        return result;
    }
}
