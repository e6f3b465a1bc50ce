// Stand-in for the maker's DW HTTP client library (com.drarenor.http): when a failed call may be retried.
package com.drarenor.http.client.condition;

public interface DWHttpRetryCondition {

    /**
     * @param statusCode the response status, or null when the call failed with an exception
     * @param exception  the failure, or null when a response came back
     */
    boolean matches(Integer statusCode, Throwable exception);
}
