/*
 * Collects DAO operation options in one DWDataSetOperationOption through chained setters that each
 * return the builder, and create() hands out that same object. The static keys name entries stored
 * in the options. The encrypt and decrypt helpers merge into whatever set or map is already stored
 * under their key rather than replacing it, so repeated calls accumulate columns. create() returns
 * the live options object, so builder calls made after create() still change what the caller
 * holds.
 */
package com.drarenor.app.data;

import com.drarenor.app.dao.dbutils.DecryptColumn;
import com.drarenor.app.dao.dbutils.DecryptColumnType;
import com.drarenor.app.dao.filter.DWSQLManagementFieldFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DWSQLOptionsBuilder {

	//可選項目列表
	public static String OPTION_INSERT_OPTION = "insertOption";
	public static String OPTION_CASCADE_QUERIES = "cascadeQueries";
	public static String OPTION_CASCADE_DELETINGS = "cascadeDeletings";
	public static String OPTION_TENANT_ENABLED = "tenantEnabled";
	public static String OPTION_TENANT_DISABLED_TABLE_NAMES = "tenantDisabledTableNames";
	public static String OPTION_SELECT_VERSION_FIELD_ENABLED = "selectVersionFieldEnabled";
	public static String OPTION_RELATED_TABLE_TENANT_ENABLED = "relatedTableTenantEnabled";
	public static String OPTION_CACULATE_MAX_SEQ_ENABLED = "calculateMaxSeqEnabled";
	public static String OPTION_CACULATE_MAX_SEQ_FIELD_NAME = "calculateMaxSeqFieldName";
	public static String OPTION_ENCRYPT = "encrypt";
	public static String OPTION_DECRYPT = "decrypt";
	public static String OPTION_LOG_OPERATION_ENABLED = "logOperationEnabled";
	/**
	 * Unlike the other keys in this class, these four are final and cannot be reassigned at
	 * runtime.
	 */
	public static final String OPTION_INSERT_DEFAULT_VALUE_FROM_METADATA = "insertDefaultValueFromMetadata";
	public static final String OPTION_UPDATE_DEFAULT_VALUE_FROM_METADATA = "updateDefaultValueFromMetadata";
	public static final String OPTION_CUSTOM_INSERT_DEFAULT_VALUE_FROM_METADATA = "customInsertDefaultValueFromMetadata";
	public static final String OPTION_CUSTOM_UPDATE_DEFAULT_VALUE_FROM_METADATA = "customUpdateDefaultValueFromMetadata";
	public static String OPTION_TABLE_STATEMENT_OPTION = "tableStatementOption";

	// 可以局部指定儲存資料時DWDataRow集合保存順序
	public static String OPTION_SQL_ORDER_TYPE_OF_EXECUTION = "sqlOrderTypeOfExecution";
	
	/**
	 * Value meant for the sqlOrderTypeOfExecution option; no builder method here sets it.
	 */
	public static String SQL_ORDER_TYPE_DELETE_HIGH_PRIORITY = "deleteHighPriority";
	
	/**
	 * The single options object written by every setter; it is created in the constructor, so it
	 * is never null here.
	 */
	private DWDataSetOperationOption options;
	
	public static DWSQLOptionsBuilder custom() {
		return new DWSQLOptionsBuilder();
	}
	
	public DWSQLOptionsBuilder() {
		this.options = new DWDataSetOperationOption();
	}
	
	public DWSQLOptionsBuilder setTenantEnabled(boolean enabled){
		this.options.setTenantEnabled(enabled);
		return this;
	}
	
	//是否啟用管理欄位
	public DWSQLOptionsBuilder setManagementFieldEnabled(boolean enabled){
		// The flag is written by DWSQLManagementFieldFilter rather than under a key defined in
		// this class.
		DWSQLManagementFieldFilter.setEnabledInOptions(options, enabled);
		return this;
	}
	
	// 設置 otps.encrypt 
	public DWSQLOptionsBuilder addEncryptColumns( String... columnNames ) {
		// newColumnNameSet 是要設置的
		Set<String> newColumnNameSet = new HashSet<String>();
		Collections.addAll( newColumnNameSet, columnNames );
		// Reads the stored encrypt set, or a fresh empty set when none is stored. Adding the new
		// names and writing the set back means addEncryptColumns("a") followed by
		// addEncryptColumns("b","a") leaves {a, b}, because duplicates collapse in the set.
		Set<String> currentColumnNameSet = options.get( OPTION_ENCRYPT, new HashSet<String>( ) );
		
		currentColumnNameSet.addAll( newColumnNameSet );
		options.set( OPTION_ENCRYPT, currentColumnNameSet );
		
		return this;
	}
	public DWSQLOptionsBuilder addDecryptColumns( String... columnNames ) {
		// Every name given this way is mapped to DecryptColumnType.CHAR. A later put for the same
		// name from either overload overwrites its type, so the last call wins.
		Map<String, DecryptColumnType> currentDecryptColumnMap = options.get( OPTION_DECRYPT, new HashMap<String, DecryptColumnType>() );
		
		for ( String columnName : columnNames ) {
			currentDecryptColumnMap.put( columnName , DecryptColumnType.CHAR );
		}
		
		options.set( OPTION_DECRYPT, currentDecryptColumnMap );
		
		return this;
	}
	public DWSQLOptionsBuilder addDecryptColumns( DecryptColumn... decryptColumns ) {
		Map<String, DecryptColumnType> currentDecryptColumnMap = options.get( OPTION_DECRYPT, new HashMap<String, DecryptColumnType>() );
		
		for ( DecryptColumn decryptColumn : decryptColumns ) {
			// Uses the type carried by each DecryptColumn, so this overload can register a column
			// with a type other than CHAR.
			currentDecryptColumnMap.put( decryptColumn.getColumnName() , decryptColumn.getDecryptColumnType() );
		}
		
		options.set( OPTION_DECRYPT, currentDecryptColumnMap );
		
		return this;
	}
	
	public IDWSQLOptions create() {
		// Returns the builder's own options instance rather than a copy, and the builder keeps
		// referencing it.
		return this.options;
	}
}
