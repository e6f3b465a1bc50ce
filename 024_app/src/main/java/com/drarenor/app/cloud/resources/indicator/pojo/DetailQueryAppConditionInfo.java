/*
 * Carries one details query for a single appId: the table it targets, the SQL text and the
 * parameter values bound to it.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import java.util.List;

/**
 * 明细查询AppId条件信息
 * 
 */
public class DetailQueryAppConditionInfo {
	private String appId;
	private String tableName;
	private String sql;
	private List<Object> sqlParameterList;

	/**
	 * Stores the parameter list by reference as passed, so later changes to the caller's list are
	 * visible here.
	 */
	public DetailQueryAppConditionInfo(String appId, String tableName, String sql, List<Object> sqlParameterList) {
		this.appId = appId;
		this.tableName = tableName;
		this.sql = sql;
		this.sqlParameterList = sqlParameterList;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<Object> getSqlParameterList() {
		return sqlParameterList;
	}

	public void setSqlParameterList(List<Object> sqlParameterList) {
		this.sqlParameterList = sqlParameterList;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
