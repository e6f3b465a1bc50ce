/*
 * Adds paging, a by-tenant flag, an invalid-data-only flag and an indicator id set that is not
 * used for paging to the usage-stats parameters.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.LinkedHashSet;

public class UsageStatsPageableQueryParams extends UsageStatsQueryParams {
	private boolean showInvalidDataOnly = false;
	private boolean byTenant = false;
	/**
	 * Both paging values default to 1, and neither setter checks the range, so zero or negative
	 * values are stored unchanged.
	 */
	private int pageNumber = 1;
	private int pageSize = 1;
	//非分页条件
	private LinkedHashSet targetIndicatorIdList;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * A raw LinkedHashSet, so the element type is unchecked. It keeps insertion order and is null
	 * until it is set.
	 */
	public LinkedHashSet getTargetIndicatorIdList() {
		return targetIndicatorIdList;
	}

	public void setTargetIndicatorIdList(LinkedHashSet targetIndicatorIdList) {
		this.targetIndicatorIdList = targetIndicatorIdList;
	}

	public boolean isShowInvalidDataOnly() {
		return showInvalidDataOnly;
	}

	public void setShowInvalidDataOnly(boolean showInvalidDataOnly) {
		this.showInvalidDataOnly = showInvalidDataOnly;
	}

	public boolean isByTenant() {
		return byTenant;
	}

	public void setByTenant(boolean byTenant) {
		this.byTenant = byTenant;
	}
}
