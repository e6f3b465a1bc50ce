/*
 * Carries one SQL statement with its positional parameters and optional optimistic locking info.
 * setSqlAndParameters replaces the statement and the parameters together.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataOptimisticLockingInfo;

import java.util.List;

/**
 * <p>
 * Class: DWSqlInfo
 * </p>
 * <p>
 * Description: 查詢SQL結構
 * </p>
 */
public class DWSqlInfo {

	private String sql;
	private List<Object> parameters;
	private DWDataOptimisticLockingInfo lockingInfo;

	public DWSqlInfo(String sql, List<Object> parameters) {
		this.sql = sql;
		this.parameters = parameters;
	}

	/**
	 * Replaces statement and parameters, as a SQL filter rewrites them.
	 */
	public void setSqlAndParameters(String sql, List<Object> parameters) {
		this.sql = sql;
		this.parameters = parameters;
	}

	public String getSql() {
		return this.sql;
	}
	public Object[] getParameters() {
		// Builds a new array on each call. A null parameter list throws NullPointerException here.
		return this.parameters.toArray();
	}
	public List<Object> getParametersAsList() {
		// Returns the stored list itself, so changes to it reach this info.
		return this.parameters;
	}
	public void setLockingInfo(DWDataOptimisticLockingInfo lockingInfo) {
		this.lockingInfo = lockingInfo;
	}
	public DWDataOptimisticLockingInfo getLockingInfo() {
		return this.lockingInfo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// The two parts run together with no separator, for example sqlinfo.statement=SELECT
		// 1sqlinfo.parameters=[].
		sb.append("sqlinfo.statement=").append(this.sql);
		sb.append("sqlinfo.parameters=").append(this.parameters);

		return sb.toString();
	}
}
