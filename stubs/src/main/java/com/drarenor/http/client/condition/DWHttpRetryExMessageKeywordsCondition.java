// Stand-in for the maker's DW HTTP client library (com.drarenor.http): retry when the failure's message holds one of some keywords
// (JSON: {"type":"exMessageKeywords","keywords":["Connection reset"]}).
package com.drarenor.http.client.condition;

import java.util.Collections;
import java.util.List;

public class DWHttpRetryExMessageKeywordsCondition implements DWHttpRetryCondition {

    private List<String> keywords = Collections.emptyList();

    @Override
    public boolean matches(Integer statusCode, Throwable exception) {
        String message = exception == null ? null : exception.getMessage();
        return message != null && keywords.stream().anyMatch(message::contains);
    }
}
