/*
 * Declares a status lookup and app-info and tenant-info lookups; the latter two take a cloud code,
 * and all three return a DWServiceResult.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

public interface IStatisticsCenterInfoService extends DWService {
    public DWServiceResult getStatus();

    public DWServiceResult getAppInfo(String cloudCode) throws Exception;

    public DWServiceResult geTenantInfo(String cloudCode);
}
