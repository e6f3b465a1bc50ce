package com.drarenor.app.service.interceptor.http;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Hands the service chain on with each call of a RestTemplate: the call carries this thread's chain
 * info in its headers.
 */
public class DWRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // Headers are set before the call executes, replacing any of the same name. The values
        // come from the calling thread's chain info.
        DWServiceChainUtils.beforeInvokeOutterAPI(request.getHeaders()::set);
        return execution.execute(request, body);
    }
}
