// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the platform's default retry rule, the same for every app:
// 3 retries on 502/503/504 or a reset/timed-out connection, waiting 500, 1000, 1500 ms. It is read
// through the registered condition and backoff types.
package com.drarenor.http.client.config;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DWDAPPlatformHttpRetryConfigProvider implements DWHttpRetryConfigProvider {

    static final String PLATFORM_DEFAULT = "{\"maxRetries\":3,\"conditions\":["
            + "{\"type\":\"responseStatuses\",\"statuses\":[502,503,504]},"
            + "{\"type\":\"exMessageKeywords\",\"keywords\":[\"Connection reset\",\"connect timed out\"]}],"
            + "\"backoff\":{\"type\":\"arithmeticSequence\",\"initial\":500,\"difference\":500}}";

    private final DWHttpRetryConfig platformDefault;

    public DWDAPPlatformHttpRetryConfigProvider() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DWHttpRetryCondition.class, new DWHttpRetryConditionDeserializer())
                .registerTypeAdapter(DWHttpRetryBackoff.class, new DWHttpRetryBackoffDeserializer())
                .create();
        this.platformDefault = gson.fromJson(PLATFORM_DEFAULT, DWHttpRetryConfig.class);
    }

    @Override
    public DWHttpRetryConfig getRetryConfig(String appId, boolean eaiApi) {
        return platformDefault;
    }
}
