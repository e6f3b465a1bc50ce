/*
 * Swaps the parent's token header key and default header source, so the prod path checks and
 * returns IAM API headers instead.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.http.client.utils.DWRequestHeaderUtils;

import java.util.Map;

public class IAMCollectorHttpHeaderSupplier extends DapCollectorHttpHeaderSupplier {

    @Override
    protected String getTokenKey() {
        return "digi-middleware-auth-app";
    };
    
    @Override
    protected Map<String, String> defaultRequiredHeaders() {
        return DWRequestHeaderUtils.getIamApiRequiredHeaders();
    }
}
