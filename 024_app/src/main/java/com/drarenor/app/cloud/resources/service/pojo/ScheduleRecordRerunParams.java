/*
 * Extends the cloud and area query parameters with a single execute id value.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class ScheduleRecordRerunParams extends CloudAreaQueryParams{

	String executeId;

	public String getExecuteId() {
		return executeId;
	}

	public void setExecuteId(String executeId) {
		this.executeId = executeId;
	}
}
