package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service ITestEAIService, implemented by TestEAIServiceImpl.
 */
public interface ITestEAIService extends DWService {
    /**
     * The message body arrives as a plain map; no checked exception is declared.
     */
    Object test(Map<String, Object> messageBody);
}
