/*
 * Contract for scheduled jobs: run with a parameter map, return a result, possibly throwing.
 */
package com.drarenor.app.schedule.quartz.job;

import com.drarenor.app.schedule.entity.DWJobResult;

import java.util.Map;

public interface DWJob {
	DWJobResult executeJob(Map<String,Object> paramMap) throws Exception;
}
