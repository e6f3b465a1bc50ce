/*
 * Performs one HTTP POST as a fuse action run by DWFuseExecutor. It takes the shared client and
 * the prepared HttpPost from the parameter keys "client" and "post", which HttpRequester fills.
 * The response handler reads the status and body inside client.execute, so the content is consumed
 * before the connection returns to the pool. Statuses 429, 502, 503 and 504 are raised as
 * DWServerErrorException, and every other status, errors included, comes back as an
 * HttpResponseModel.
 */
package com.drarenor.app.http;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class DWRestfulContainerFuse implements DWReturnFuse<HttpResponseModel> {

    private static Log log = LogFactory.getLog(DWRestfulContainerFuse.class);
    
    @Override
    public HttpResponseModel execute(DWFuseParameter fuseParameter) throws Exception {

        // If either key is missing, the client is null and client.execute fails with
        // NullPointerException.
        CloseableHttpClient client = (CloseableHttpClient) fuseParameter.get("client");
        HttpPost post = (HttpPost) fuseParameter.get("post");

        String responseBody = "";
        int statusCode = -1;
        // invoke logic here
        try {
            Map.Entry<Integer, String> entry = client.execute(post, new HttpClientResponseHandler<Map.Entry<Integer, String>>() {
                @Override
                public Map.Entry<Integer, String> handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
                    int statusCode = response.getCode();
                    String responseBody = "";
                    // getEntity returns null for a response that has no body; in that case, as for
                    // a null stream, the body stays empty.
                    try (InputStream responseStream = response.getEntity() != null ? response.getEntity().getContent() : null) {
                        if (responseStream != null) {
                            // The body is decoded as UTF-8, whatever charset the response
                            // declares.
                            responseBody = IOUtils.toString(responseStream, "UTF-8");
                        }
                    }
                    // Status and body leave the handler as one immutable pair, because the handler
                    // can return only one value.
                    Map.Entry<Integer, String> entry = new AbstractMap.SimpleImmutableEntry<>(statusCode, responseBody);
                    return entry;
                }
            });
            responseBody = entry.getValue();
            statusCode = entry.getKey();
        } catch (Exception e) {
            throw e;
        }
        // gen response model
        if (statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504) {
            log.warn("[DWRestfulContainerFuse] HTTP Status Code: " + statusCode + ", result: " + responseBody);
            throw new DWServerErrorException(statusCode, responseBody);
        } else {
            HttpResponseModel response = new HttpResponseModel(statusCode, responseBody);
            return response;
        }
    }

}
