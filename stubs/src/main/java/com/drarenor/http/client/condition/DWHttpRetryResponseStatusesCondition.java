// Stand-in for the maker's DW HTTP client library (com.drarenor.http): retry when the response status is one of a list (JSON: {"type":"responseStatuses","statuses":[503]}).
package com.drarenor.http.client.condition;

import java.util.Collections;
import java.util.List;

public class DWHttpRetryResponseStatusesCondition implements DWHttpRetryCondition {

    private List<Integer> statuses = Collections.emptyList();

    @Override
    public boolean matches(Integer statusCode, Throwable exception) {
        return statusCode != null && statuses.contains(statusCode);
    }
}
