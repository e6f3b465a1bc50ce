// Stand-in for the maker's DW HTTP client library (com.drarenor.http): a request body holding an
// object written as UTF-8 JSON.
package com.drarenor.http.client.entity;

import com.google.gson.Gson;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class DWJsonEntity extends StringEntity {

    private static final Gson GSON = new Gson();

    /**
     * A CharSequence is taken as JSON text already; any other object is serialized.
     */
    public DWJsonEntity(Object body) {
        super(body instanceof CharSequence ? body.toString() : GSON.toJson(body), ContentType.APPLICATION_JSON);
    }
}
