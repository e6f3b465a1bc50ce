package com.drarenor.app.cloud.resources.service.job;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * Scheduled cleanup of expired data; result is paged and for the operator's tenant only.
 */
public interface IClearExpiredDataTask extends DWJob, DWService {
    DWJobResult executeJob(Map<String, Object> paramMap) throws Exception;

    Object result(DWPagableQueryInfo queryInfo) throws Exception;

}
