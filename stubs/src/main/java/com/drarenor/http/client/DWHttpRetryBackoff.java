// Stand-in for the maker's DW HTTP client library (com.drarenor.http): how long to wait before a retry.
package com.drarenor.http.client;

public interface DWHttpRetryBackoff {

    /** Milliseconds to wait before retry number executionCount (1 for the first retry). */
    long getInterval(int executionCount);
}
