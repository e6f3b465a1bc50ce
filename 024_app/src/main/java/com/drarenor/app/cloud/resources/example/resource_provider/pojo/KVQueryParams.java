/*
 * Holds a map from parameter key to integer index, plus a function that turns an index and a
 * UsageDetailsCollectContext into a value. addParma returns this so calls can be chained, and a
 * repeated key replaces its earlier index.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

import com.drarenor.app.cloud.resources.indicator.collector.UsageDetailsCollectContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class KVQueryParams {
    private Map<String, Integer> paramsMap = new HashMap<>();
    private BiFunction<Integer, UsageDetailsCollectContext, Object> getVlueFunction;

    public BiFunction<Integer, UsageDetailsCollectContext, Object> getGetVlueFunction() {
        return getVlueFunction;
    }

    public void setGetVlueFunction(BiFunction<Integer, UsageDetailsCollectContext, Object> getVlueFunction) {
        this.getVlueFunction = getVlueFunction;
    }

    public KVQueryParams addParma(String key, Integer index) {
        paramsMap.put(key, index);
        return this;
    }

    /**
     * Returns the internal map itself, so a caller's changes alter this object's parameters.
     */
    public Map<String, Integer> getParamsMap() {
        return paramsMap;
    }
}
