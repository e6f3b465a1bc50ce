/*
 * Asks the EAI service, synchronously, for the product list of one tenant by calling
 * tenant.product.list.get with tenant_id, and returns the resulting map serialized as JSON text
 * with Gson.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.eai.DWEAI;
import com.drarenor.app.eai.DWEAIBuilder;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class QueryEaiRegister extends DWPersistconnClient{
    private String _tenantId;

    public QueryEaiRegister(String tenantId){        
        this._tenantId = tenantId;
    }

    @Override
    public String invoke() throws Exception {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("tenant_id", _tenantId);
        
        DWEAI dwEAI = new DWEAIBuilder("EAI", "tenant.product.list.get", parameter).sync().build();
        Map<String, Object> result = dwEAI.execute();
        return new Gson().toJson(result);
    }
}
