/*
 * Holds the per-call log settings and labels for one operation: description, type, menu, status
 * and three flags for basic, SQL and error logging. Instances live in DWLogOperationContext, which
 * swaps in a fresh one on clear, restoring these defaults.
 */
package com.drarenor.app.log.operation.model;

public class DWLogOperationAnnotationField {

	private String operateDesc = "";

	private String operateType = "";

	/**
	 * The three merged flags start true and stay so until a setter changes them; operateDesc,
	 * operateType and operateMenu default to empty strings rather than null.
	 */
	private boolean mergedLogBasicEnable = true;

	private boolean mergedLogSqlEnabled = true;

	private boolean mergedLogErrorEnabled = true;

	private String operateMenu = "";

	private int operateStatus = 1; // 預設為1表示成功，0失敗 (如果要在該次服務呼叫判定為失敗，需要設置之)

	public String getOperateDesc() {
		return operateDesc;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public void setOperateDesc(String operateDesc) {
		this.operateDesc = operateDesc;
	}

	public boolean isMergedLogBasicEnable() {
		return mergedLogBasicEnable;
	}

	public void setMergedLogBasicEnable(boolean mergedLogBasicEnable) {
		this.mergedLogBasicEnable = mergedLogBasicEnable;
	}

	public boolean isMergedLogSqlEnabled() {
		return mergedLogSqlEnabled;
	}

	public void setMergedLogSqlEnabled(boolean mergedLogSqlEnabled) {
		this.mergedLogSqlEnabled = mergedLogSqlEnabled;
	}

	public boolean isMergedLogErrorEnabled() {
		return mergedLogErrorEnabled;
	}

	public void setMergedLogErrorEnabled(boolean mergedLogErrorEnabled) {
		this.mergedLogErrorEnabled = mergedLogErrorEnabled;
	}

	public int getOperateStatus() {
		return operateStatus;
	}

	public void setOperateStatus(int operateStatus) {
		this.operateStatus = operateStatus;
	}

	/**
	 * 操作功能點
	 * @return
     */
	public String getOperateMenu() {
		return operateMenu;
	}

	public void setOperateMenu(String operateMenu) {
		this.operateMenu = operateMenu;
	}



}
