package com.drarenor.gateway.service.eai;

import java.util.HashMap;
import java.util.Map;

/**
 * Product data that the EAI server posts to the syncProd path, and the answer to it.
 */
public class SyncProdServiceVo {

    private Map<String, Object> data = new HashMap<>();

    public SyncProdServiceVo(Map<String, Object> data) {
        // Replaces the initial empty map. A null argument leaves data null.
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
