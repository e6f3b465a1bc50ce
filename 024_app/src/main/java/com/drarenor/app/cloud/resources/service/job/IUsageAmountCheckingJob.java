/*
 * Declares a usage amount checking job that acts as both DWJob and DWService, started through
 * executeJob with a parameter map.
 */
package com.drarenor.app.cloud.resources.service.job;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface IUsageAmountCheckingJob extends DWJob, DWService {

  /**
   * Returns a DWJobResult for the run.
   */
  public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception;
}
