/*
 * Declares schedule records for operators: a paged record list, the lists of schedule types and
 * execution statuses, and a rerun of a record.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordRerunParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * CloudResources service IOMScheduleService, implemented by OMScheduleServiceImpl.
 */
public interface IOMScheduleService extends DWService {
    /**
     * The params carry a cloud; when it names another cloud, CrossCloudQueryUtils.convert turns
     * them into the cross-cloud form that IOMScheduleCrossCloudService takes.
     */
    DWPaginationListMapServiceResult getRecordList(ScheduleRecordPageableQueryParams params) throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getTypeList() throws Exception;

    DWBaseServiceResult<Boolean, List<Map<String, Object>>> getExecuteStatusList() throws Exception;

    /**
     * Rerun params are converted the same way, into the form its postRerun takes.
     */
    DWBaseServiceResult<Boolean, Map<String, Object>> postRerun(ScheduleRecordRerunParams params) throws Exception;
}
