package com.drarenor.app.eai.fasynctask;

import java.util.HashMap;
import java.util.Map;

/**
 * A stored fasync task as read back for compensation: the request that started it.
 */
public class FasyncTaskVo {

    private Map<String, String> requestHeader;
    private String requestBody;

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    /**
     * Header values are kept as their text, as they are sent again.
     */
    public void setRequestHeader(Map<String, Object> requestHeader) {
        // A new map replaces the old one; null values become the text "null", and a null map
        // throws.
        this.requestHeader = new HashMap<>();
        requestHeader.forEach((key, value) -> this.requestHeader.put(key, String.valueOf(value)));
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
