/*
 * Scheduled job that asks the partition service to add a partition for one indicator and turns the
 * service outcome into a job result; the indicator comes from the "indicatorId" parameter or a
 * fixed default.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.service.IPartitionService;
import com.drarenor.app.cloud.resources.service.job.IAddPartitionTask;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWServiceResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class AddPartitionTaskImpl implements IAddPartitionTask {
	/**
	 * Default indicator id, used when the parameter map has no "indicatorId" entry or maps it to
	 * null.
	 */
	private static final String INDICATORID = "11-event-log";
	@Autowired
	private IPartitionService partitionService;
	@Override
	public DWJobResult executeJob(Map<String, Object> paramMap)throws Exception {
		
		Object indicatorIdObj = paramMap.get("indicatorId");
		// Any non-null value is accepted through toString, so a non-string id still works.
		String indicatorId = indicatorIdObj == null ? INDICATORID : indicatorIdObj.toString();		
		
		DWJobResult result = new DWJobResult();
		// Status starts as completed and is downgraded below only when the service reports
		// failure.
		result.setExecuteStatus("completed");        
        DWServiceResult serviceResult = this.partitionService.addPatition(indicatorId);
        // The service data is cast to String and becomes the message even when the call failed.
        result.setMessage((String)serviceResult.getData());
        //服务执行出错，设置状态，详细信息
        if(!serviceResult.isSuccess()){
        	result.setExecuteStatus("error");
        	result.setMessageDetail(serviceResult.getMessage());
        }
        return result;
	}
}
