/*
 * Standard details table. It records the names of its usage amount, usage time, appId and tenant
 * columns, each with a default, plus whether appId or tenantId values may be null. It also keeps
 * an ordered list of group columns. Two of these group columns can be given roles: resource-owner
 * appId and calling tenant. Each role can be set once and is also added to the group list.
 * getColumnName maps StatsColumnType to these names, and StandardStatsTableInfo reads the role
 * columns through this class to get their stats-table aliases.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 标准明细表信息
 */
public class StandardDetailsTableInfo extends DetailsTableInfo {

	/**
	 * 使用量栏位
	 */
	public static String COLUMN_NAME_USAGE_AMOUNT = "usageAmount";
	/**
	 * 应用Id栏位
	 */
	public static String COLUMN_NAME_APP_ID = "appId";
	/**
	 * 租户Id栏位
	 */
	public static String COLUMN_NAME_ISV_TENANT_ID = "tenantId";
	/**
	 * 使用时间栏位
	 */
	public static String COLUMN_NAME_USAGE_DATE_TIME = "usageDateTime";
	/**
	 * 特例标记：使用量栏位名称=USAGE_AMOUNT_PER_ROW时表示明细表的一笔数据仅有1单位使用量
	 */
	public static String USAGE_AMOUNT_PER_ROW = "$countRow";


	/**
	 * These start at the standard column names and are used until a setter replaces them.
	 */
	private String usageAmountColumnName = COLUMN_NAME_USAGE_AMOUNT;
	private String usageDateTimeColumnName = COLUMN_NAME_USAGE_DATE_TIME;
	private String appIdColumnName = COLUMN_NAME_APP_ID;

	/**
	 * 预设APPID值不得为NULL
	 */
	private boolean appIdValueAllowNull = false;
	/**
	 * 预设TenantId值不得为NULL
	 */
	private boolean tenantIdValueAllowNull = false;
	/**
	 * Off by default; enableUsageDateColumn turns it on, and nothing here turns it off again.
	 */
	private boolean hasUsageDateColumn = false;
	private String isvTenantIdColumnName = COLUMN_NAME_ISV_TENANT_ID;
	/**
	 * Group columns are kept in the order they were added. The list is returned directly by
	 * getGroupColumns, so changes made through that reference change this table.
	 */
	private List<FieldInfo> groupColumnList = new ArrayList<>();
	private FieldInfo resourceOwnerAppIdColumn;
	private FieldInfo callTenantIdColumn;


	public static final String ATTRIBUTE_IS_RESOURCE_OWNER_APP_ID_COLUMN="isResourceOwnerAppIdColumn";

	public StandardDetailsTableInfo(String name) {
		super(name);
	}

	public String getUsageAmountColumnName() {
		return usageAmountColumnName;
	}

	public void setUsageAmountColumnName(String usageAmountColumnName) {
		this.usageAmountColumnName = usageAmountColumnName;
	}

	/**
	 * Sets the usage amount column to the sentinel, so each details row counts as one unit of
	 * usage instead of reading a column.
	 */
	public void setUsageAmountPerRow() {
		this.usageAmountColumnName = USAGE_AMOUNT_PER_ROW;
	}

	/**
	 * The comparison ignores case, so a column name set to "$COUNTROW" by hand also counts as the
	 * sentinel.
	 */
	public boolean isUsageAmountPerRow() {
		return USAGE_AMOUNT_PER_ROW.equalsIgnoreCase(this.usageAmountColumnName);
	}

	public boolean hasUsageDateColumn() {
		return hasUsageDateColumn;
	}

	public void enableUsageDateColumn() {
		hasUsageDateColumn = true;
	}

	public String getAppIdColumnName() {
		return appIdColumnName;
	}

	public void setAppIdColumnName(String appIdColumnName) {
		this.appIdColumnName = appIdColumnName;
	}

	/**
	 * Also records whether null appId values are allowed; the one-argument overload leaves that
	 * flag as it was.
	 */
	public void setAppIdColumnName(String appIdColumnName, boolean valueAllowNull) {
		this.appIdColumnName = appIdColumnName;
		this.appIdValueAllowNull = valueAllowNull;
	}

	public String getISVTenantIdColumnName() {
		return isvTenantIdColumnName;
	}

	public void setISVTenantIdColumnName(String isvTenantIdColumnName) {
		this.isvTenantIdColumnName = isvTenantIdColumnName;
	}

	/**
	 * Also records whether null tenantId values are allowed; the one-argument overload leaves the
	 * flag unchanged.
	 */
	public void setISVTenantIdColumnName(String isvTenantIdColumnName, boolean valueAllowNull) {
		this.isvTenantIdColumnName = isvTenantIdColumnName;
		this.tenantIdValueAllowNull = valueAllowNull;
	}

	public boolean isTenantIdValueAllowNull() {
		return tenantIdValueAllowNull;
	}

	/**
	 * A null or empty name means the table has no appId column. Clearing the name with
	 * setAppIdColumnName(null) is how to turn this off.
	 */
	public boolean hasAppIdColumn() {
		return (this.appIdColumnName != null) && (!this.appIdColumnName.isEmpty());
	}

	public boolean hasISVTenantIdColumn() {
		return (this.isvTenantIdColumnName != null) && (!this.isvTenantIdColumnName.isEmpty());
	}
	
	/**
	 * APPID值是否允许为NULL
	 */
	public boolean isAppIdValueAllowNull() {
		return appIdValueAllowNull;
	}

	public String getUsageDateTimeColumnName() {
		return usageDateTimeColumnName;
	}

	public void setUsageDateTimeColumnName(String usageDateTimeColumnName) {
		this.usageDateTimeColumnName = usageDateTimeColumnName;
	}

	public List<FieldInfo> getGroupColumns(){
		return this.groupColumnList;
	}

	/**
	 * Finds the first group column whose alias, or failing that whose own name, matches the stats
	 * category column, ignoring case. For example, a field "svc" with alias "category" matches
	 * "CATEGORY". It returns null when nothing matches.
	 */
	public FieldInfo getCategoryMappingFieldInfo(String statsTableInfoCategoryColumnName){

		return this.groupColumnList.stream().filter(gc ->{
			if(gc.hasAlias() && gc.getAliasNameForStatsTable().equalsIgnoreCase(statsTableInfoCategoryColumnName)){
				return true;
			}

			if(gc.getName().equalsIgnoreCase(statsTableInfoCategoryColumnName)){
				return true;
			}

			return false;

		}).findFirst().orElse(null);
	}

	/**
	 * Appends to the existing list, so repeated calls add to it and do not replace it. A null
	 * array is ignored, but null elements inside the array are added.
	 */
	public void setGroupColumns(FieldInfo... groupColumns) {
		if (groupColumns != null) {
			this.groupColumnList.addAll(Arrays.asList(groupColumns));
		}
	}

	/**
	 * 记录属于原服务的AppId,后续供统计表栏位对应
	 */
	public void setResourceOwnerAppIdGroupColumn(FieldInfo groupColumn){
		// Allows only one resource-owner column; a second call throws before it changes anything.
		if(resourceOwnerAppIdColumn != null){
			throw new IllegalArgumentException("ResourceOwnerAppIdColumn is already exist!");
		}

		// The field is tagged through its attribute map, so isResourceOwnerAppIdColumn can find it
		// later while iterating group columns.
		markIsResourceOwnerAppIdColumn(groupColumn);
		this.resourceOwnerAppIdColumn = groupColumn;
		setGroupColumns(groupColumn);
	}

	/**
	 * 是否有属于原服务的AppId
	 */
	public boolean hasResourceOwnerAppIdColumn(){
		return this.resourceOwnerAppIdColumn != null;
	}

	public FieldInfo getResourceOwnerAppIdColumn(){
		return this.resourceOwnerAppIdColumn;
	}

	/**
	 * 调用API租户Id
	 */
	public void setCallTenantIdGroupColumn(FieldInfo groupColumn){
		// Allows only one calling-tenant column. Unlike the owner column, it gets no attribute
		// tag.
		if(callTenantIdColumn != null){
			throw new IllegalArgumentException("CallTenantIdColumn is already exist!");
		}
		
		this.callTenantIdColumn = groupColumn;
		setGroupColumns(groupColumn);
	}

	/*
	 * 是否有调用API租户栏位
	 */
	public boolean hasCallTenantIdColumn(){
		return this.callTenantIdColumn != null;
	}

	public FieldInfo getCallTenantIdColumn(){
		return this.callTenantIdColumn;
	}

	/**
	 * TenantId and AppId return the configured names, which may be null. The role types return the
	 * field's own name here, or null when the role is not set. Any other constant throws.
	 */
	@Override
	public String getColumnName(StatsColumnType columnType) {
		switch (columnType){
			case TenantId:
				return getISVTenantIdColumnName();
			case AppId:
				return getAppIdColumnName();
			case ResourceOwnerAppId:
				return this.hasResourceOwnerAppIdColumn() ? this.resourceOwnerAppIdColumn.getName() : null;
			case CallTenantId:
				return this.hasCallTenantIdColumn() ? this.callTenantIdColumn.getName() : null;
			default:
				throw new DWRuntimeException(String.format("Not Support this column type=%s", columnType));
		}
	}

	private static void markIsResourceOwnerAppIdColumn(FieldInfo fieldInfo){
		fieldInfo.putAttribute(ATTRIBUTE_IS_RESOURCE_OWNER_APP_ID_COLUMN, true);
	}

	/**
	 * True only when the attribute holds Boolean.TRUE; fields never tagged return false.
	 */
	public static boolean isResourceOwnerAppIdColumn(FieldInfo fieldInfo){
		Object isResourceOwnerAppIdColumn = fieldInfo.getAttribute(ATTRIBUTE_IS_RESOURCE_OWNER_APP_ID_COLUMN);
		return Boolean.TRUE.equals(isResourceOwnerAppIdColumn);
	}
}
