/*
 * Declares the schedule record list and the rerun that another cloud calls into, both marked
 * @AllowAnonymous.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordCrossCloudRerunParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableCrossCloudQueryParams;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * CloudResources service IOMScheduleCrossCloudService, implemented by OMScheduleCrossCloudServiceImpl.
 */
public interface IOMScheduleCrossCloudService extends DWService {
    /**
     * CrossCloudQueryUtils.convert yields these params from ScheduleRecordPageableQueryParams only
     * when the query names a cloud other than the current one, and null otherwise.
     */
    @AllowAnonymous
    DWPaginationListMapServiceResult getRecordList(ScheduleRecordPageableCrossCloudQueryParams params) throws Exception;

    /**
     * Rerun params come about the same way, from ScheduleRecordRerunParams.
     */
    @AllowAnonymous
    DWBaseServiceResult<Boolean, Map<String, Object>> postRerun(ScheduleRecordCrossCloudRerunParams params) throws Exception;
}
