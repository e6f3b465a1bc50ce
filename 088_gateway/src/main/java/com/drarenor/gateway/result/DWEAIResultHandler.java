/*
 * Serializes DWEAIResult values straight to JSON without the standard envelope, and passes every
 * other result to the next handler in the chain.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.json.gson.DWJsonViewGsonProvider;
import com.drarenor.app.service.DWEAIResult;

/**
 * 處理EAI類型回傳
 */
public class DWEAIResultHandler extends DWResultHandler {

    @Override
    public Object process(Object result) throws Exception {

        if (result instanceof DWEAIResult) {

            return DWJsonViewGsonProvider.toJson(result);
        }

        return super.process(result);
    }
}
