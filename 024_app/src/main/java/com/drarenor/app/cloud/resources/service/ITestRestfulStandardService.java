/*
 * Declares a RESTful test endpoint under the mapping path "test", with one method that takes a
 * parameter map.
 */
package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;

import java.util.Map;

/**
 * CloudResources service ITestRestfulStandardService, implemented by TestRestfulStandardServiceImpl.
 */
@DWRestfulService
@DWRequestMapping(path = "test")
public interface ITestRestfulStandardService extends DWService {
    /**
     * The method's own mapping names only POST and no path of its own, and it may throw any
     * checked exception.
     */
    @DWRequestMapping(method = DWRequestMethod.POST)
    Object test(Map<String,Object> params) throws Exception;
}
