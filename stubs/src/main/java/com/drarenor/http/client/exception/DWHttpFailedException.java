// Stand-in for the maker's DW HTTP client library (com.drarenor.http): a response whose status is not 2xx.
package com.drarenor.http.client.exception;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class DWHttpFailedException extends IOException {

    private final String url;
    private final int statusCode;
    private final String entityString;

    public DWHttpFailedException(String message, String url, int statusCode, String entityString) {
        super(message);
        this.url = url;
        this.statusCode = statusCode;
        this.entityString = entityString;
    }

    public String getUrl() {
        return url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The response body as the given type: the raw text for String, otherwise read as JSON; null
     * when there is no body or it does not read as that type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEntity(Class<T> classOfT) {
        if (classOfT == String.class || entityString == null) {
            return (T) entityString;
        }
        try {
            return new Gson().fromJson(entityString, classOfT);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
