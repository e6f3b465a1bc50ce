// Stand-in for the maker's DW HTTP client library (com.drarenor.http): one retry rule: how many retries, on which conditions, with
// what wait (JSON: {"maxRetries":3,"conditions":[...],"backoff":{...}}).
package com.drarenor.http.client.config;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;

import java.util.Collections;
import java.util.List;

public class DWHttpRetryConfig {

    private int maxRetries;
    private List<DWHttpRetryCondition> conditions = Collections.emptyList();
    private DWHttpRetryBackoff backoff;

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean matches(Integer statusCode, Throwable exception) {
        return conditions.stream().anyMatch(condition -> condition.matches(statusCode, exception));
    }

    public long getInterval(int executionCount) {
        return backoff == null ? 0 : backoff.getInterval(executionCount);
    }
}
