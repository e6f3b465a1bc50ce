/*
 * Service contract for reading usage detail rows: get takes query parameters and returns the rows
 * as maps inside a ResultPojo.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.service;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.ResultPojo;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface IUsageDetailsQueryService extends DWService {
    ResultPojo<Map<String, Object>> get (QueryParams query) throws Exception;
}
