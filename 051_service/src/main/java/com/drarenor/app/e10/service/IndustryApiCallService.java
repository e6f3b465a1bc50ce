/*
 * Implements the SDK's ApiCallService as a Spring bean whose two callApi overloads each log the
 * API name and return a new map holding only industry_override set to true, whatever parameters
 * are passed.
 */
package com.drarenor.app.e10.service;

import com.drarenor.aiready.smartcompute.sdk.service.ApiCallService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(100) // High priority
public class IndustryApiCallService implements ApiCallService {

    private static final Logger log = LoggerFactory.getLogger(IndustryApiCallService.class);

    @Override
    public Map callApi(String apiName, String parameterJson) {
        log.info("IndustryApiCallService (High Priority) called for: {}", apiName);
        // Override behavior: return a fixed marker result without calling the API
        Map<String, Object> result = new HashMap<>();
        result.put("industry_override", true);
        return result;
    }

    /**
     * Gives the same result as the String overload; the parameter object is never read, so callers
     * can't tell the two entry points apart by their output.
     */
    @Override
    public Map callApi(String apiName, Object parameter) {
        log.info("IndustryApiCallService (High Priority) called for: {}", apiName);
        Map<String, Object> result = new HashMap<>();
        result.put("industry_override", true);
        return result;
    }
}
