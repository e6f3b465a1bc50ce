/*
 * Forwards a request's service name and body over HTTP to the E10 API service and returns that
 * response marked successful; condition() reports whether the configured call mode selects this
 * strategy.
 */
package com.drarenor.app.e10.service.strategy;

import com.drarenor.aiready.component.config.AiReadyAccessProperty;
import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.component.service.RemoteCallService;
import com.drarenor.app.e10.service.http.E10ApiCallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(200)
public class E10CallStrategy implements RemoteCallService {

    @Autowired
    E10ApiCallService e10ApiCallService;

    @Autowired
    AiReadyAccessProperty prop;

    public boolean condition() {
        // Calling equalsIgnoreCase on the constant yields false rather than throwing when the call
        // mode is null.
        return "e10".equalsIgnoreCase(prop.getCallMode());
    }

    @Override
    public CallResponse call(CallRequest request) {
        // 透過HTTP呼叫E10 API
        CallResponse resp = e10ApiCallService.callApi(request.getServiceName(), request.getBody());
        // Success is set on whatever callApi returns; an exception from callApi propagates
        // instead.
        resp.setSuccess(true);
        return resp;
    }
}
