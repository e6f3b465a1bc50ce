/*
 * Attaches an insertion-ordered map of extra key/value entries to a wrapped service result; adding
 * an existing key replaces its value but keeps its position.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.service.DWServiceResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class DWServiceResultEx extends DWServiceResult {

    private Map<String, Object> extraInfo = new LinkedHashMap<>();

    public DWServiceResultEx(Object result) {
        super(result);
    }

    public void addData(String key, Object data) {
        this.extraInfo.put(key, data);
    }

    public Map<String, Object> getExtraInfo() { return this.extraInfo; }

    public static DWServiceResultEx build(Object orgResult) { return new DWServiceResultEx(orgResult); }
}
