/*
 * Minimal job that prints a fixed line to standard output and returns a default, empty job result.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.service.job.ITestJob;
import com.drarenor.app.schedule.entity.DWJobResult;

import java.util.Map;

public class TestJobImpl implements ITestJob{

	@Override
	public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
		System.out.println("TestJobImpl exec success");
		return new DWJobResult();
	}

}
