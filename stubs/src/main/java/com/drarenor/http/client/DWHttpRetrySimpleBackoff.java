// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the same wait before each retry (JSON: {"type":"simple","interval":1000}).
package com.drarenor.http.client;

public class DWHttpRetrySimpleBackoff implements DWHttpRetryBackoff {

    private long interval;

    @Override
    public long getInterval(int executionCount) {
        return interval;
    }
}
