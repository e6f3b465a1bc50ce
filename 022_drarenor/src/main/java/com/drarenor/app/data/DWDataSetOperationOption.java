/*
 * Holds the settings that steer generated insert, update, delete and select statements for a data
 * set. These are the per-statement options, the cascade query and cascade delete lists, and
 * switches for tenant isolation, management fields, version field selection, max-sequence
 * calculation and SQL execution order. The switches live in fields. set and get are overridden so
 * that access by option name through the inherited name-value store reads and writes those same
 * fields. The constructor seeds several settings from the default DAO properties and registers the
 * two cascade lists in the store under their option names.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.filter.DWSQLManagementFieldFilter;
import com.drarenor.app.dao.filter.DWSQLTenantIsolationFilter;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.utils.DWTenantUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * sql对象映射参数定义
 */
public class DWDataSetOperationOption extends DWMapSQLOptions implements Serializable {
	
	private static final long serialVersionUID = 1L;
	// insert语句生成定义属性
	private DWDataSetInsertOption insertOption = null;
	// 删除语句生成条件定义属性
	private DWDataSetDeleteOption deleteOption = null;
	// 更新语句生成条件定义属性
	private DWDataSetUpdateOption updateOption = null;
	// 级联查询对象列表属性
	private List<DWCascadeQueryInfo> cascadeQueries = new ArrayList<DWCascadeQueryInfo>();
	// 级联删除属性
	private List<DWCascadeDeletingInfo> cascadeDeletings = new ArrayList<DWCascadeDeletingInfo>();
	// 是否启用租户隔离
	private boolean tenantEnabled = DWTenantUtils.isTenantenabled();
	// 是否启用查询版本字段
	private boolean selectVersionFieldEnabled = false;
	// 被关联表是否启用租户隔离
	private boolean relatedTableTenantEnabled = DWTenantUtils.isTenantenabled();
	// 是否计算最大值
	private boolean calculateMaxSeqEnabled = false;
	// 最大值字段名
	private String calculateMaxSeqFieldName;
	// 是否启用MANAGEMENT管理字段
	private boolean managementFieldEnabled = DWSQLManagementFieldFilter.isEnabled();
	
	/**
	 * Field initializers run before this body, so the tenant and management switches come from
	 * DWTenantUtils and the filter, while the four settings below are then taken from the default
	 * properties.
	 */
	public DWDataSetOperationOption() {
		// 获取DaoProperties
		DWDaoProperties daoProperties = DWDaoProperties.getDefaultProperties();

		this.selectVersionFieldEnabled = daoProperties.getDataSetProperties().isDwdaoSelectVersionFieldEnabled();
		this.calculateMaxSeqEnabled = daoProperties.getDataSetProperties().isDwdaoCalculateMaxSeqEnabled();
		this.calculateMaxSeqFieldName = daoProperties.getDataSetProperties().getDwdaoCalculateMaxSeqFieldName();
		// The null initializer of sqlOrderTypeOfExecution runs before this body even though the
		// field is declared below, so this assignment is the value that stands.
		this.sqlOrderTypeOfExecution = daoProperties.getDataSetProperties().getSqlOrderTypeOfExecution();

		// super.set is called directly, so these registrations go straight to the inherited store
		// and skip the switch handling in the override below.
		super.set(DWSQLOptionsBuilder.OPTION_CASCADE_QUERIES, this.cascadeQueries);
		super.set(DWSQLOptionsBuilder.OPTION_CASCADE_DELETINGS, this.cascadeDeletings);
	}

	/**
	 * SQL执行顺序类型
	 */
	private String sqlOrderTypeOfExecution = null;

	public DWDataSetOperationOption setSqlOrderTypeOfExecution(String sqlOrderTypeOfExecution) {
		this.sqlOrderTypeOfExecution = sqlOrderTypeOfExecution;
		
		return this;
	}

	public String getSqlOrderTypeOfExecution() {
		return this.sqlOrderTypeOfExecution;
	}
	
	/**
	 * Passing null is allowed; getInsertOption then creates a fresh option on its next call.
	 */
	public DWDataSetOperationOption setInsertOperation(DWDataSetInsertOption insertOption) {
		this.insertOption = insertOption;
		
		return this;
	}
	
	/**
	 * 获取insert语句生成条件对象DWDataSetInsertOption
	 * @return The insert option.
	 */
	public DWDataSetInsertOption getInsertOption() {
		// Created on first access, so callers get a non-null option, and their changes to it stay
		// on this object; the delete and update getters below work the same way.
		if(this.insertOption == null) {
			this.insertOption = new DWDataSetInsertOption();
		}
		
		return this.insertOption;
	}
	
	/**
	 * 获取delete语句生成条件对象DWDataSetDeleteOption
	 * @return The delete option.
	 */
	public DWDataSetDeleteOption getDeleteOption() {
		if(this.deleteOption == null) {
			this.deleteOption = new DWDataSetDeleteOption();
		}
		
		return this.deleteOption;
	}
	
	/**
	 * 获取update语句生成条件对象DWDataSetUpdateOption
	 * @return The update option.
	 */
	public DWDataSetUpdateOption getUpdateOption() {
		if(this.updateOption == null) {
			this.updateOption = new DWDataSetUpdateOption();
		}
		
		return this.updateOption;
	}

	/**
	 * 单表级联查询
	 */
	public DWCascadeQueryInfo addCascadeQuery(String referenceTableName) {
		// Same as the two-name form with primary left null.
		return this.addCascadeQuery(null, referenceTableName);
	}
	
	/**
	 * 多表级联查询
	 * @param primary 主表名称
	 * @param referenceTableName 子表名称
	 * @return 级联查询信息对象DWCascadeQueryInfo
	 */
	public DWCascadeQueryInfo addCascadeQuery(String primary,String referenceTableName) {
		// Each call appends a new entry, even for a table name that was already added, so repeated
		// calls give duplicate cascade entries.
		DWCascadeQueryInfo queryInfo = new DWCascadeQueryInfo(primary,referenceTableName);
		this.cascadeQueries.add(queryInfo);
		
		return queryInfo;
	}

	/**
	 * 单表级联删除
	 */
	public DWCascadeDeletingInfo addCascadeDeleting(String referenceTableName) {
		return this.addCascadeDeleting(null, referenceTableName);
	}
	
	/**
	 * 多表级联删除
	 * @param primary 主表名称
	 * @param referenceTableName 子表名称
	 * @return 级联删除信息对象DWCascadeDeletingInfo
	 */
	public DWCascadeDeletingInfo addCascadeDeleting(String primary,String referenceTableName) {
		// As with cascade queries, each call appends a new entry without checking for an existing
		// one.
		DWCascadeDeletingInfo deletingInfo = new DWCascadeDeletingInfo(primary, referenceTableName);
		this.cascadeDeletings.add(deletingInfo);
		
		return deletingInfo;
	}
	
	/**
	 * Returns the field itself, so changes the caller makes to the list change this option's
	 * cascade queries.
	 */
	public List<DWCascadeQueryInfo> getCascadingQueryList() {
		return this.cascadeQueries;
	}
	
	public List<DWCascadeDeletingInfo> getCascadingDeletingList() {
		return this.cascadeDeletings;
	}

	/**
	 * 是否启用租户隔离
	 * @return true:启用 | false:非启用
	 */
	public boolean isTenantEnabled() {
		return tenantEnabled;
	}

	/**
	 * 设置是否启用租户隔离
	 * @param tenantEnabled true:启用 | false:非启用
	 */
	public void setTenantEnabled(boolean tenantEnabled) {
		this.tenantEnabled = tenantEnabled;
	}
	
	/**
	 * 设置不进行租户隔离的表名
	 */
	public void setTenantDisabledTableNames(String... tableNames) {

		// An existing stored list is reused and its contents replaced; a missing or non-list value
		// is replaced by a new list stored under the name. For example, calling with a and b, then
		// with c alone, leaves only c.
		Object value = super.get(DWSQLOptionsBuilder.OPTION_TENANT_DISABLED_TABLE_NAMES);

		if(!(value instanceof List)) {
			value = new ArrayList<>();
			super.set(DWSQLOptionsBuilder.OPTION_TENANT_DISABLED_TABLE_NAMES, value);
		}

		((List)value).clear();
		((List)value).addAll(Arrays.asList(tableNames));
	}

	/**
	 * 获取不进行租户隔离的表名
	 * @return tableNames
	 */
	public List<String> getTenantDisabledTableNames() {
		// Falls back to Collections.emptyList(), which cannot be modified, when nothing was
		// stored.
		return this.get(DWSQLOptionsBuilder.OPTION_TENANT_DISABLED_TABLE_NAMES, Collections.emptyList());
	}

	/**
	 * 获取被关联表是否启用租户隔离
	 * @return true:启用 | false:非启用
	 */
	public boolean isRelatedTableTenantEnabled() {
		return relatedTableTenantEnabled;
	}

	/**
	 * 设置被关联表是否启用租户隔离
	 * @param relatedTableTenantEnabled true:启用 | false:非启用
	 */
	public void setRelatedTableTenantEnabled(boolean relatedTableTenantEnabled) {
		this.relatedTableTenantEnabled = relatedTableTenantEnabled;
	}
	
	/**
	 * 设置是否启用查询版本字段
	 */
	public void setSelectVersionFieldEnabled(boolean selectVersionFieldEnabled) {
		this.selectVersionFieldEnabled = selectVersionFieldEnabled;
	}
	
	/**
	 * 是否启用查询版本字段
	 */
	public boolean isSelectVersionFieldEnabled() {
		return this.selectVersionFieldEnabled;
	}
	
	/**
	 * 设置是否计算最大值
	 */
	public void setCalculateMaxSeqEnabled(boolean calculateMaxSeqEnabled) {
		this.calculateMaxSeqEnabled = calculateMaxSeqEnabled;
	}
	
	/**
	 * 获取是否计算最大值
	 */
	public boolean isCalculateMaxSeqEnabled() {
		return this.calculateMaxSeqEnabled;
	}
	
	/**
	 * 设置最大值字段名
	 */
	public void setCalculateMaxSeqFieldName(String calculateMaxSeqFieldName) {
		this.calculateMaxSeqFieldName = calculateMaxSeqFieldName;
	}
	
	/**
	 * 获取最大值字段名
	 */
	public String getCalculateMaxSeqFieldName() {
		return this.calculateMaxSeqFieldName;
	}
	
	/**
	 * 设置是否启用MANAGEMENT管理字段
	 */
	public void setManagementFieldEnabled(boolean enabled) {
		this.managementFieldEnabled = enabled;
	}
	
	/**
	 * 获取是否启用MANAGEMENT管理字段
	 */
	public boolean isManagementFieldEnabled() {
		return this.managementFieldEnabled;
	}


	/**
	 * 获取table statement option
	 * @return table statement option
	 */
	public DWDataTableStatementOption getTableStatementOption() {
		// Created and stored on first request, so later calls return the same instance.
		DWDataTableStatementOption tableStatementOption =
				(DWDataTableStatementOption) super.get(DWSQLOptionsBuilder.OPTION_TABLE_STATEMENT_OPTION);

		if(tableStatementOption == null) {
			tableStatementOption = new DWDataTableStatementOption();
			super.set(DWSQLOptionsBuilder.OPTION_TABLE_STATEMENT_OPTION, tableStatementOption);
		}

		return tableStatementOption;
	}

	/**
	 * The switches that get() answers from fields are set into those fields, so setting them by
	 * name (DWSQLOptionsBuilder, the filters' setEnabledInOptions) takes effect.
	 */
	@Override
	public void set(String name, Object value) {
		// Each switch name is matched ignoring case, and only with the right value type; for
		// example Boolean.FALSE under the tenant name updates tenantEnabled, while the String
		// false leaves the field alone.
		if(DWSQLTenantIsolationFilter.OPTION_TENANT_ENABLED.equalsIgnoreCase(name) && value instanceof Boolean) {
			this.tenantEnabled = (Boolean) value;
		} else if(DWSQLManagementFieldFilter.OPTION_MANAGEMENT_FIELD_ENABLED.equalsIgnoreCase(name) && value instanceof Boolean) {
			this.managementFieldEnabled = (Boolean) value;
		} else if(DWSQLOptionsBuilder.OPTION_RELATED_TABLE_TENANT_ENABLED.equalsIgnoreCase(name) && value instanceof Boolean) {
			this.relatedTableTenantEnabled = (Boolean) value;
		} else if(DWSQLOptionsBuilder.OPTION_SELECT_VERSION_FIELD_ENABLED.equalsIgnoreCase(name) && value instanceof Boolean) {
			this.selectVersionFieldEnabled = (Boolean) value;
		} else if(DWSQLOptionsBuilder.OPTION_CACULATE_MAX_SEQ_ENABLED.equalsIgnoreCase(name) && value instanceof Boolean) {
			this.calculateMaxSeqEnabled = (Boolean) value;
		} else if(DWSQLOptionsBuilder.OPTION_CACULATE_MAX_SEQ_FIELD_NAME.equalsIgnoreCase(name) && (value == null || value instanceof String)) {
			this.calculateMaxSeqFieldName = (String) value;
		} else if(DWSQLOptionsBuilder.OPTION_SQL_ORDER_TYPE_OF_EXECUTION.equalsIgnoreCase(name) && (value == null || value instanceof String)) {
			this.sqlOrderTypeOfExecution = (String) value;
		}
		// The raw value is stored in every case, even when no field was updated; get ignores the
		// store for switch names and answers from the field.
		super.set(name, value);
	}

	@Override
	public <T> T get(String name,T defaultValue) {

		// Switch names answer only from their fields, never from the store or defaultValue, so
		// after setting the String false under the tenant name, get still returns the field's
		// Boolean.
		if(DWSQLTenantIsolationFilter.OPTION_TENANT_ENABLED.equalsIgnoreCase(name)) {
			return (T)new Boolean(this.tenantEnabled);
		} else if(DWSQLManagementFieldFilter.OPTION_MANAGEMENT_FIELD_ENABLED.equalsIgnoreCase(name)) {
			return (T)new Boolean(this.managementFieldEnabled);
		} else if(DWSQLOptionsBuilder.OPTION_RELATED_TABLE_TENANT_ENABLED.equalsIgnoreCase(name)) {
			return (T)new Boolean(this.relatedTableTenantEnabled);
		} else if(DWSQLOptionsBuilder.OPTION_SELECT_VERSION_FIELD_ENABLED.equalsIgnoreCase(name)) {
			return (T)new Boolean(this.selectVersionFieldEnabled);
		} else if(DWSQLOptionsBuilder.OPTION_CACULATE_MAX_SEQ_ENABLED.equalsIgnoreCase(name)) {
			return (T)new Boolean(this.calculateMaxSeqEnabled);
		} else if(DWSQLOptionsBuilder.OPTION_CACULATE_MAX_SEQ_FIELD_NAME.equalsIgnoreCase(name)) {
			return (T)this.calculateMaxSeqFieldName;
		} else if(DWSQLOptionsBuilder.OPTION_SQL_ORDER_TYPE_OF_EXECUTION.equalsIgnoreCase(name)) {
			return (T)this.sqlOrderTypeOfExecution;
		} else if(DWSQLOptionsBuilder.OPTION_INSERT_OPTION.equalsIgnoreCase(name)) {
			return (T)this.getInsertOption();
		}

		// All other names, including the cascade list and table statement names, are passed to the
		// inherited get along with defaultValue.
		return super.get(name, defaultValue);
	}

}
