/*
 * Standard stats table that summarises a standard details table. It stores its own names for usage
 * amount, usage date, appId and tenant columns. It can optionally hold a category column with
 * fixed values and a details-count column. For the resource-owner appId and calling-tenant roles
 * it stores nothing itself: it reads the role fields from the linked details table and uses their
 * stats-table aliases as its column names.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 标准统计表信息
 * 
 */
public class StandardStatsTableInfo extends StatsTableInfo {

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
	 * 使用日栏位
	 */
	public static String COLUMN_NAME_USAGE_DATE = "usageDate";
	/**
	 * 使用明细笔数栏位
	 */
	public static String COLUMN_NAME_USAGE_DETAILS_COUNT = "detailsCount";


	public static String COLUMN_NAME_RESOURCE_OWNER_APP_ID = "resourceOwnerAppId";

	public static String COLUMN_NAME_CALL_TENANT_ID = "callTenantId";

	/**
	 * The category fields stay null until setCategory is called; hasCategory tells whether one is
	 * set.
	 */
	private String categoryColumnName = null;
	private List<Object> categoryValues = null;
	private String categoryFieldValues = null;
	private String usageAmountColumnName = COLUMN_NAME_USAGE_AMOUNT;
	private String usageDateColumnName = COLUMN_NAME_USAGE_DATE;
	private String appIdColumnName = COLUMN_NAME_APP_ID;
	private String isvTenantIdColumnName = COLUMN_NAME_ISV_TENANT_ID;
	/**
	 * No details-count column by default; it exists only after enableDetailsCountColumn or a
	 * non-empty setDetailsCountColumnName.
	 */
	private String detailsCountColumnName = null;

	public StandardStatsTableInfo(String name,
			StandardDetailsTableInfo standardDetailsTableInfo) {
		super(name, standardDetailsTableInfo);
	}

	public String getUsageAmountColumnName() {
		return usageAmountColumnName;
	}

	public void setUsageAmountColumnName(String usageAmountColumnName) {
		this.usageAmountColumnName = usageAmountColumnName;
	}

	public String getAppIdColumnName() {
		return appIdColumnName;
	}

	public void setAppIdColumnName(String appIdColumnName) {
		this.appIdColumnName = appIdColumnName;
	}

	public String getIsvTenantIdColumnName() {
		return isvTenantIdColumnName;
	}

	public void setIsvTenantIdColumnName(String isvTenantIdColumnName) {
		this.isvTenantIdColumnName = isvTenantIdColumnName;
	}
	
	public String getCategoryColumnName() {
		return categoryColumnName;
	}
	
	public List<Object> getCategoryValues(){
		return categoryValues;
	}
	
	/**
	 * Stores the values as a fixed-size list and also joins them into a comma-separated string
	 * with String.valueOf. For example, setCategory("type", 1, "a") gives values [1, a] and field
	 * values "1,a". With no values the list is empty and the string is "". A null element becomes
	 * "null".
	 */
	public void setCategory(String columnName, Object...value) {
		this.categoryColumnName = columnName;
		this.categoryValues = Arrays.asList(value);
		this.categoryFieldValues = String.join(",", categoryValues.stream()
				.map(v -> String.valueOf(v)).collect(Collectors.toList()));
	}
	
	public String getCategoryFieldValues() {
		return this.categoryFieldValues;
	}
	
	/**
	 * A null or empty category column name means the table has no category filter.
	 */
	public boolean hasCategory() {
		return (this.categoryColumnName != null) && (!this.categoryColumnName.isEmpty());
	}

	public String getUsageDateColumnName() {
		return usageDateColumnName;
	}

	public void setUsageDateColumnName(String usageDateColumnName) {
		this.usageDateColumnName = usageDateColumnName;
	}

	public String getDetailsCountColumnName() {
		return detailsCountColumnName;
	}

	public void setDetailsCountColumnName(String detailsCountColumnName) {
		this.detailsCountColumnName = detailsCountColumnName;
	}

	/**
	 * Uses the standard column name; call setDetailsCountColumnName instead to choose a different
	 * one.
	 */
	public void enableDetailsCountColumn() {
		this.detailsCountColumnName = COLUMN_NAME_USAGE_DETAILS_COUNT;
	}

	public boolean hasDetailsCountColumn() {
		return (this.detailsCountColumnName != null) && (!this.detailsCountColumnName.isEmpty());
	}

	/**
	 * The cast relies on the details table being a StandardDetailsTableInfo, which is the type the
	 * constructor takes.
	 */
	public boolean hasResourceOwnerAppIdColumn(){
		return ((StandardDetailsTableInfo)getDetailsTableInfo()).hasResourceOwnerAppIdColumn();
	}

	/**
	 * Returns the alias, not the source column name, so an owner column set without an alias
	 * yields null here.
	 */
	public String getResourceOwnerAppIdColumnName(){
		FieldInfo resourceOwnerAppIdColumn = ((StandardDetailsTableInfo)getDetailsTableInfo()).getResourceOwnerAppIdColumn();
		return resourceOwnerAppIdColumn == null ? null : resourceOwnerAppIdColumn.getAliasNameForStatsTable();
	}

	public boolean hasCallTenantIdColumn(){
		return ((StandardDetailsTableInfo)getDetailsTableInfo()).hasCallTenantIdColumn();
	}

	/**
	 * As with the owner column, this is the stats-table alias of the calling-tenant field, or null
	 * when the field is missing or has no alias.
	 */
	public String getCallTenantIdColumnName(){
		FieldInfo callTenantIdColumn = ((StandardDetailsTableInfo)getDetailsTableInfo()).getCallTenantIdColumn();
		return callTenantIdColumn == null ? null : callTenantIdColumn.getAliasNameForStatsTable();
	}

	/**
	 * Same mapping as on the details side, except the role types resolve to stats-table aliases.
	 * Any other constant throws.
	 */
	@Override
	public String getColumnName(StatsColumnType columnType) {
		switch (columnType){
			case TenantId:
				return getIsvTenantIdColumnName();
			case AppId:
				return getAppIdColumnName();
			case ResourceOwnerAppId:
				return this.getResourceOwnerAppIdColumnName();
			case CallTenantId:
				return this.getCallTenantIdColumnName();
			default:
				throw new DWRuntimeException(String.format("Not Support this column type=%s", columnType));
		}
	}
}
