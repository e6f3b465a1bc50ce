package com.drarenor.app.schedule;

import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

/**
 * A job service of the test module "demo" (jarred into platform/module/demo/lib by the test).
 */
public interface IScheduleDemoJobService extends DWService, DWJob {
}
