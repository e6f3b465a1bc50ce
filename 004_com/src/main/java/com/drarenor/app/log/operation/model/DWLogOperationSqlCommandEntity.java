/*
 * One executed SQL statement for the operation log: its own id, the id of the service log it
 * belongs to, type, order, table, command text, bound parameters, tenant and cost. The entries for
 * one call are grouped in DWLogOperationServiceInfoData.sqlInfo.
 */
package com.drarenor.app.log.operation.model;

/**
 * 對應服務log db中的表格
 *
 */
public class DWLogOperationSqlCommandEntity {

	private String logId;

	private String serviceLogId;

	/**
	 * Defaults are logType 1, executeSeq 1 and tenantSid 0, so an entry built without setters
	 * still carries non-null numbers; logId, serviceLogId and the text fields start null.
	 */
	private int logType = 1;

	private Integer executeSeq = 1;

	private String executeTableName;

	private String executeCommand;

	private String executeParameter;

	private Long tenantSid = 0L;

	/**
	 * Kept as a primitive, so it reads 0 until set; this class fixes no time unit for it.
	 */
	private long sqlCostTime;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getServiceLogId() {
		return serviceLogId;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public void setServiceLogId(String serviceLogId) {
		this.serviceLogId = serviceLogId;
	}
	
	public Integer getExecuteSeq() {
		return executeSeq;
	}

	public void setExecuteSeq(Integer executeSeq) {
		this.executeSeq = executeSeq;
	}

	public String getExecuteTableName() {
		return executeTableName;
	}

	public void setExecuteTableName(String executeTableName) {
		this.executeTableName = executeTableName;
	}

	public String getExecuteCommand() {
		return executeCommand;
	}

	public void setExecuteCommand(String executeCommand) {
		this.executeCommand = executeCommand;
	}

	public String getExecuteParameter() {
		return executeParameter;
	}

	public void setExecuteParameter(String executeParameter) {
		this.executeParameter = executeParameter;
	}

	public Long getTenantSid() {
		return tenantSid;
	}

	public void setTenantSid(Long tenantSid) {
		this.tenantSid = tenantSid;
	}

	@Override
	public String toString() {
		// Labels the output DWLogOperationSqlCommand and includes every field, sqlCostTime among
		// them.
		return "DWLogOperationSqlCommand{" +
				"logId='" + logId + '\'' +
				", serviceLogId='" + serviceLogId + '\'' +
				", logType=" + logType +
				", executeSeq=" + executeSeq +
				", executeTableName='" + executeTableName + '\'' +
				", executeCommand='" + executeCommand + '\'' +
				", executeParameter='" + executeParameter + '\'' +
				", tenantSid=" + tenantSid +
				", sqlCostTime=" + sqlCostTime +
				'}';
	}

	public long getSqlCostTime() {
		return sqlCostTime;
	}

	public void setSqlCostTime(long sqlCostTime) {
		this.sqlCostTime = sqlCostTime;
	}
}
