/*
 * Builds a POST whose JSON body is the serialized query params; no URI is set, so the caller must
 * set one before executing it.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.entity.DWJsonEntity;

import org.apache.http.client.methods.HttpPost;

public class HttpCollectRequestBaseUtils {
    
    public static HttpPost createPost(QueryParams queryParams) throws Exception {
        DWGsonProvider.getGson();
        
        HttpPost httpPost  =  new HttpPost( );
        
        httpPost.setEntity(new DWJsonEntity(queryParams));

        return httpPost;
    }
}
