/*
 * Parses paged query results that the DAP service returns nested inside a top-level "response"
 * field, and returns the inner page.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

import com.drarenor.app.cloud.resources.service.pojo.StandardPageableResult;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * DAP 的分頁查詢回傳值包裝在 response 欄位,因此撰寫此 class 解析內容
 * @param <T>
 */
public class HttpDAPResponseDataWrapper<T> extends HttpResponseDataWrapper<T>{

    /**
     * Uses the raw DAPResponse type, so Gson has no element type for T and parses each object item
     * into its default map form.
     */
    @Override
    public StandardPageableResult<T> getStandardPageableResult(String response){
        Type type = new TypeToken<DAPResponse>(){}.getType();
        DAPResponse<T> result = DWGsonProvider.getGson().fromJson(response,type);
        return result.getResponse();
    }

    /**
     * Mirrors the JSON shape {"response": {...}} so that Gson can fill the inner page.
     */
    public class DAPResponse<T>{
        private StandardPageableResult<T> response;

        public StandardPageableResult<T> getResponse() {
            return response;
        }

        public void setResponse(StandardPageableResult<T> response) {
            this.response = response;
        }
    }
}
