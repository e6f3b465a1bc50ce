/*
 * Declares a test job that acts as both DWJob and DWService, started through executeJob with a
 * parameter map.
 */
package com.drarenor.app.cloud.resources.service.job;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * TestJob
 */
public interface ITestJob extends DWJob, DWService {
    /**
     * Returns a DWJobResult for the run.
     */
    DWJobResult executeJob(Map<String, Object> paramMap) throws Exception;

}
