/*
 * Plain bean for one row of the operation log: every field has a getter and a setter that copy
 * nothing and check nothing. Object fields start null and status starts at 0, so a row left partly
 * filled carries those values.
 */
package com.drarenor.app.log.operation.model;

import java.math.BigInteger;

/**
 * 對應服務log db中的表格 dw_log_operation: 一次服務呼叫的基本紀錄
 */
public class DWLogOperationBasicEntity {

	/**
	 * Not generated here; it stays null until it is set.
	 */
	private String logId;

	private String operateDesc;

	private String operateType;

	private String menu;

	private String module;

	private String url;

	/**
	 * Input, return value and header are single Strings, so request and answer data have to be
	 * turned into text before they are stored.
	 */
	private String inputValue;

	/**
	 * A BigInteger cannot overflow for large durations; this class fixes no unit for it.
	 */
	private BigInteger timeConsume;

	private String clientIp;

	private String traceId;

	private String createName;

	private String appId;

	private String userId;

	private String header;

	/**
	 * As a Long, the tenant's numeric key can stay null beside the tenantId text.
	 */
	private Long tenantSid;

	private String tenantId;

	private String returnValue;

	private String method;

	/**
	 * A primitive int, so an unset status reads 0; no status codes are defined in this class.
	 */
	private int status;

	private String remark;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getOperateDesc() {
		return operateDesc;
	}

	public void setOperateDesc(String operateDesc) {
		this.operateDesc = operateDesc;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	public BigInteger getTimeConsume() {
		return timeConsume;
	}

	/**
	 * Stores the given BigInteger itself; null is accepted.
	 */
	public void setTimeConsume(BigInteger timeConsume) {
		this.timeConsume = timeConsume;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Long getTenantSid() {
		return tenantSid;
	}

	public void setTenantSid(Long tenantSid) {
		this.tenantSid = tenantSid;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any int is taken as given, with no check against a set of codes.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
