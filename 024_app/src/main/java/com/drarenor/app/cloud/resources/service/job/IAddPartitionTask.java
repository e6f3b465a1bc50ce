/*
 * Declares a partition-adding job that is both a scheduled DWJob and a service, run through
 * executeJob.
 */
package com.drarenor.app.cloud.resources.service.job;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface IAddPartitionTask extends DWJob, DWService {
    /**
     * The parameter map is passed through from the job's caller.
     */
    DWJobResult executeJob(Map<String, Object> paramMap) throws Exception;
}
