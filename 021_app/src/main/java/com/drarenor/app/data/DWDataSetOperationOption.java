/*
 * Carries the settings of one data set operation: an insert setting made on first request, lists
 * of cascade query and cascade delete relations, and two tenant isolation flags read from the
 * server.tenant system property. The add methods append a new relation and return it, so the
 * caller finishes setting it up afterwards.
 */
package com.drarenor.app.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DWDataSetOperationOption implements Serializable {

	/** 序列化 */
	private static final long serialVersionUID = 1L;

	/** 新增资料的设定 */
	private DWDataSetInsertOption insertOption = null;

	/** 多表查询的列表，记录要连接一起查询的表以及关联栏位 */
	private List<DWCascadeQueryInfo> cascadeQueries = new ArrayList<>();

	/** 多表删除的列表，记录要连接一起删除的表以及关联栏位 */
	private List<DWCascadeDeletingInfo> cascadeDeletings = new ArrayList<>();

	/** 控制是否需要启用租户隔离 */
	private boolean tenantEnabled = new Boolean((String) System.getProperty("server.tenant"));

	/** 控制关联表是否需要启用租户隔离 */
	private boolean relatedTableTenantEnabled = new Boolean((String) System.getProperty("server.tenant"));

	/**
	 * 设定此次操作的新增资料动作设定
	 *
	 * @param insertOption 新增资料的设定
	 * @return 操作设定类
	 */
	public DWDataSetOperationOption setInsertOperation(DWDataSetInsertOption insertOption) {
		// Returns this for chaining; passing null makes the next getInsertOption build a fresh
		// default.
		this.insertOption = insertOption;
		return this;
	}

	/**
	 * 取得新增资料动作的设定
	 *
	 * @return 新增资料设定
	 */
	public DWDataSetInsertOption getInsertOption() {
		// Created lazily and kept, so later changes on the returned object stay with this option
		// and callers never get null.
		if (this.insertOption == null) {
			this.insertOption = new DWDataSetInsertOption();
		}

		return this.insertOption;
	}

	/**
	 * 设定多表查询的单一表关系资讯
	 *
	 * @param referenceTableName 关联表的表名
	 * @return 多表查询的单一表关系资讯
	 */
	public DWCascadeQueryInfo addCascadeQuery(String referenceTableName) {
		return this.addCascadeQuery(null, referenceTableName);
	}

	/**
	 * 设定多表查询的单一表关系资讯
	 *
	 * @param primaryTableName  主表的表名
	 * @param referenceTableName 关联表的表名
	 * @return 多表查询的单一表关系资讯
	 */
	public DWCascadeQueryInfo addCascadeQuery(String primaryTableName, String referenceTableName) {
		// The info joins the list before it is returned, so adding the same pair of tables twice
		// lists it twice.
		DWCascadeQueryInfo queryInfo = new DWCascadeQueryInfo(primaryTableName, referenceTableName);
		this.cascadeQueries.add(queryInfo);
		return queryInfo;
	}

	/**
	 * 设定多表删除的单一表关系资讯
	 *
	 * @param referenceTableName 关联表的表名
	 * @return 多表删除的单一表关系资讯
	 */
	public DWCascadeDeletingInfo addCascadeDeleting(String referenceTableName) {
		return this.addCascadeDeleting(null, referenceTableName);
	}

	/**
	 * 设定多表删除的单一表关系资讯
	 *
	 * @param primaryTableName   主表的表名
	 * @param referenceTableName 关联表的表名
	 * @return 多表删除的单一表关系资讯
	 */
	public DWCascadeDeletingInfo addCascadeDeleting(String primaryTableName, String referenceTableName) {
		DWCascadeDeletingInfo deletingInfo = new DWCascadeDeletingInfo(primaryTableName, referenceTableName);
		this.cascadeDeletings.add(deletingInfo);
		return deletingInfo;
	}

	/**
	 * 取得多表查询的资料
	 * @return 多表查询的单一表关系资讯集合
	 */
	public List<DWCascadeQueryInfo> getCascadingQueryList() {
		// The live list is returned, not a copy, so changes made through it alter this option.
		return this.cascadeQueries;
	}

	/**
	 * 取得多表删除的资料
	 *
	 * @return 多表删除的单一表关系资讯集合
	 */
	public List<DWCascadeDeletingInfo> getCascadingDeletingList() {
		return this.cascadeDeletings;
	}

	/**
	 * Defaults to the server.tenant system property as read when the option is built: true only
	 * for the text true in any letter case, false when the property is unset.
	 */
	public boolean isTenantEnabled() {
	    return tenantEnabled; 
	}

	public void setTenantEnabled(boolean tenantEnabled) {
	    this.tenantEnabled = tenantEnabled; 
	}

	public boolean isRelatedTableTenantEnabled() {
		return relatedTableTenantEnabled;
	}

	public void setRelatedTableTenantEnabled(boolean relatedTableTenantEnabled) {
		this.relatedTableTenantEnabled = relatedTableTenantEnabled;
	}
}
