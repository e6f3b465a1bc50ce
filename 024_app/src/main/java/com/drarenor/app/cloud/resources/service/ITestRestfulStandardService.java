package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service ITestRestfulStandardService, implemented by TestRestfulStandardServiceImpl.
 */
public interface ITestRestfulStandardService extends DWService {
    Object test(Map<String,Object> params) throws Exception;
}
