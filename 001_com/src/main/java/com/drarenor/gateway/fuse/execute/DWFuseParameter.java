/*
 * Carries values from the caller to the fuse by key.
 */
package com.drarenor.gateway.fuse.execute;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed to a fuse.
 */
public class DWFuseParameter {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked: a missing key gives null, and a wrong expected type fails only
        // where the value is used.
        return (T) values.get(key);
    }
}
