/*
 * Spring service that forwards an E10 API call to the first ApiCallService bean in Spring's order
 * and wraps the returned map as the data of a new CallResponse.
 */
package com.drarenor.app.e10.service.http;

import com.drarenor.aiready.component.dto.CallResponse;
import com.drarenor.aiready.smartcompute.sdk.service.ApiCallService;

import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * 呼叫 E10 的 API: 交给优先度最高的 ApiCallService (依 @Order, 如行业层覆写的 IndustryApiCallService),
 * 其回传的结果即为回应的数据.
 */
@Service
public class E10ApiCallService {

    private final ObjectProvider<ApiCallService> apiCallServices;

    public E10ApiCallService(ObjectProvider<ApiCallService> apiCallServices) {
        this.apiCallServices = apiCallServices;
    }

    public CallResponse callApi(String serviceName, Object body) {
        // orderedStream sorts by @Order or Ordered, so the lowest order value wins; with no bean
        // at all the call fails with IllegalStateException naming the service.
        ApiCallService apiCallService = apiCallServices.orderedStream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No ApiCallService for E10 API " + serviceName));
        // A String body goes to the String overload; any other object, including null, goes to the
        // Object overload.
        Map<?, ?> data = (body instanceof String) ? apiCallService.callApi(serviceName, (String) body)
                : apiCallService.callApi(serviceName, body);
        CallResponse response = new CallResponse();
        response.setData(data);
        return response;
    }
}
