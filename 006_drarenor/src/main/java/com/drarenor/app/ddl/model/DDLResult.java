package com.drarenor.app.ddl.model;

import java.util.List;

/**
 * The statements of a DDL operation and, when they were run, whether each succeeded.
 */
public class DDLResult {

	private final List<Boolean> executeResult;
	private final List<String> sqlList;

	/**
	 * Both lists are kept as given, not copied. Entry i of executeResult belongs to entry i of
	 * sqlList.
	 */
	public DDLResult(List<Boolean> executeResult, List<String> sqlList) {
		this.executeResult = executeResult;
		this.sqlList = sqlList;
	}

	public List<Boolean> getExecuteResult() {
		return this.executeResult;
	}

	public List<String> getSqlList() {
		return this.sqlList;
	}
}
