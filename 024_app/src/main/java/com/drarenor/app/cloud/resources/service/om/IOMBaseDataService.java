/*
 * Declares lookups of base data lists (usage units, usage types, statistics tables and details
 * tables) and a conversion-status check between a source and a target usage unit.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

public interface IOMBaseDataService extends DWService {

    DWServiceResult getUsageUnitList();

    DWServiceResult getUsageTypeList();

    DWServiceResult getStatisticsTableList() throws Exception;

    DWServiceResult getDetailsTableList() throws Exception;

    DWServiceResult getUsageUnitConvertStatus(String source, String target);
}
