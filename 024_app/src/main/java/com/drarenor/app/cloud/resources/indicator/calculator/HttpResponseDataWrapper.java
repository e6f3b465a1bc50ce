/*
 * Parses JSON text into a paged result or a full result with Gson. Subclasses can override the
 * paged parser when the page is nested in another structure.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.cloud.resources.service.pojo.FullResult;
import com.drarenor.app.cloud.resources.service.pojo.StandardPageableResult;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 將 HTTP 回傳的 JSON 解析為分頁結果或完整結果
 * @param <T>
 */
public class HttpResponseDataWrapper<T> {

    public StandardPageableResult<T> getStandardPageableResult(String response){
        // T is a type variable here, so Gson resolves it to Object and parses object items into
        // its default map form, not into a concrete class.
        Type type = new TypeToken<StandardPageableResult<T>>(){}.getType();
        StandardPageableResult<T> result = DWGsonProvider.getGson().fromJson(response,type);
        return result;
    }

    public FullResult<T> getFullResult(String response){
        Type type = new TypeToken<FullResult<T>>(){}.getType();
        FullResult<T> result = DWGsonProvider.getGson().fromJson(response,type);
        return result;
    }

}
