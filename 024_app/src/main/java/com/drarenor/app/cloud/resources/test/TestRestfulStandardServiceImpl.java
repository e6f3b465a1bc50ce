/*
 * Implements ITestRestfulStandardService by passing the incoming parameter map straight to
 * DWServiceResultBuilder.build and returning the result unchanged.
 */
package com.drarenor.app.cloud.resources.test;

import com.drarenor.app.cloud.resources.service.ITestRestfulStandardService;
import com.drarenor.app.dao.DWServiceResultBuilder;

import java.util.Map;

public class TestRestfulStandardServiceImpl implements ITestRestfulStandardService {

    @Override
    public Object test(Map<String,Object> params) throws Exception {
        return DWServiceResultBuilder.build(params);
    }

}
