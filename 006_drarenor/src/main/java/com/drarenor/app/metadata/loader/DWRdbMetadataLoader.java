/*
 * Builds table metadata from three catalog tables (dw_rdbms_tables, dw_rdbms_fields,
 * dw_rdbms_relations), all queried through one Spring-provided QueryRunner. load reads the table
 * row first and fails if it is missing. It then attaches the table-level attributes, turns each
 * field row into a typed field by its FIELD_TYPE, and adds the metadata to the container. Only
 * after that does it append relationship attributes from the relation rows. Creating an instance
 * registers it with the loader manager.
 */
package com.drarenor.app.metadata.loader;

import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.DWValueAttribute;
import com.drarenor.app.metadata.exceptions.DWMetadataException;
import com.drarenor.app.metadata.exceptions.DWMetadataNotFoundException;
import com.drarenor.app.metadata.rdbms.DWRdbmsAttributes;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.metadata.rdbms.DWRdbmsRelationType;
import com.drarenor.app.metadata.rdbms.DWRdbmsRelationshipAttribute;
import com.drarenor.app.metadata.rdbms.DWRdbmsUtils;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * 取得sql元數據
 *
 */
public class DWRdbMetadataLoader extends DWMetadataLoader<DWRdbmsMetadata> {
	
	/**
	 * Column keys read from each dw_rdbms_fields row by generateDWRdbmsField.
	 */
	private static final String FIELD_METADATA_TABLE_NAME = "TABLE_NAME";
	private static final String FIELD_METADATA_FIELD_NAME = "FIELD_NAME";
	private static final String FIELD_METADATA_FIELD_TYPE = "FIELD_TYPE";
	private static final String FIELD_METADATA_IS_KEY = "IS_KEY";
	private static final String FIELD_METADATA_NULLABLE = "NULLABLE";
	private static final String FIELD_METADATA_SIZE = "SIZE";
	private static final String FIELD_METADATA_SCALE = "SCALE";
	private static final String FIELD_METADATA_IS_VERSION = "IS_VERSION";
	private static final String FIELD_METADATA_IS_AUTO_INCREMENT = "IS_AUTO_INCREMENT";
	private static final String FIELD_METADATA_DEFAULT_VALUE = "DEFAULT_VALUE";

	
	public DWRdbMetadataLoader() {
		// Registration happens in the constructor, so every instance created registers itself with
		// the manager.
		DWMetadataLoaderManager.registerLoader(this);
	}
	
	private static List<Map<String, Object>> select(String statement, Object... params) throws DWMetadataException {
        // The runner is looked up by bean name on each call, so the Spring context must be ready
        // before any load; a lookup failure here is not wrapped.
        QueryRunner queryRunner = (QueryRunner) SpringContextUtils.getBean("dw-queryRunner");
		try {
			// MapListHandler turns each row into a column-to-value map, so no rows gives an empty
			// list.
			List<Map<String, Object>> result = queryRunner.query(statement, new MapListHandler(), params);
			return result;
		} catch (Exception e) {
			// DWMetadataException must be unchecked, since callers such as getTableStructure
			// declare no throws; every query error surfaces as it, with the cause kept.
			throw new DWMetadataException("load failed!", e);
		}
	}
	
	private static List<Map<String, Object>> getTableStructure(String tableNo) {
		String structureSql = "SELECT * FROM dw_rdbms_fields WHERE 1=1 AND TABLE_NAME= ?";
		return select(structureSql, tableNo);
	}
	
	private static List<Map<String, Object>> getTableRelationship(String params) {
		String relationSql = "SELECT * FROM dw_rdbms_relations WHERE 1=1 AND PRIMARY_TABLE_NO= ?  ";
		return select(relationSql, params);
	}
	
	private static List<Map<String, Object>> getTableDescription(String params) {
		String sql = "SELECT * FROM dw_rdbms_tables WHERE 1=1 AND table_name= ?  ";
		return select(sql, params);
	}
	
	/**
	 * Adds one relationship attribute for each relation row whose PRIMARY_TABLE_NO equals tableNo,
	 * pointing at REFERENCE_TABLE_NO, and returns the same object it was given, now changed.
	 */
	private static DWRdbmsMetadata buildDWRelationshipAttributies(String tableNo, DWRdbmsMetadata tableMetadata) {
		
		List<Map<String, Object>> relationship= getTableRelationship(tableNo);

		if(relationship == null || relationship.isEmpty()) {
			return tableMetadata;
		}
		
		for (Map<String, Object> relationMap : relationship) {
			DWRdbmsRelationshipAttribute oneToManyAttribute = new DWRdbmsRelationshipAttribute(tableMetadata, relationMap.get("REFERENCE_TABLE_NO").toString());

			// Type is optional; when present it must exactly match a DWRdbmsRelationType constant
			// name, or Enum.valueOf throws IllegalArgumentException.
			String relationTypeString = (String)relationMap.get("Type");
			if(relationTypeString != null) {
				DWRdbmsRelationType relationType = Enum.valueOf(DWRdbmsRelationType.class, relationTypeString);
				oneToManyAttribute.setType(relationType);
			}
			
			oneToManyAttribute.setName(DWRdbmsRelationshipAttribute.NAME);
			
			// Key lists are comma-separated and paired by position: "A,B" with "X,Y" gives join
			// columns A-X and B-Y. Spaces are not trimmed, so "A, B" yields " B". A count mismatch
			// aborts the whole load.
			String[] primaryTablePKArr = relationMap.get("PRIMARY_TABLE_PK").toString().split(",");
			String[] referenceTablePKArr = relationMap.get("REFERENCE_TABLE_PK").toString().split(",");
			
			if(primaryTablePKArr.length != referenceTablePKArr.length) {
				throw new DWMetadataException("PK數量設定錯誤!!");
			}
			
			for(int i = 0; i < primaryTablePKArr.length; i++) {
				oneToManyAttribute.addJoinColumn(primaryTablePKArr[i], referenceTablePKArr[i]);
			}
			
			// A relation becomes an attribute only after all its join columns are set.
			tableMetadata.addAttribute(oneToManyAttribute);			
			
		}
		
		return tableMetadata;
		
	}

	/**
	 * Only "Y" or "y" gives true, and null or any other text gives false; a non-String value fails
	 * the cast.
	 */
	private static boolean parseStringValueToBoolean(String key, Map<String, Object> valueMap) {
		boolean result= false;
		String value = (String)valueMap.get(key);
		if("Y".equalsIgnoreCase(value)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Null or an empty string gives 0; any other text must be a plain int, so "10.5" throws
	 * NumberFormatException.
	 */
	private static int parseStringValueToInt(String key, Map<String, Object> valueMap) {
		String value = (String)valueMap.get(key);
		if(value == null || value.isEmpty()) return 0;
		else return Integer.parseInt(value);
	}
	
	/**
	 * 依據dw_rdbms_fields記錄中的field_type來決定欄位型別
	 * @param tableStructure
	 * @return DWRdbmsField[]
	 */
	public static DWRdbmsField[] generateDWRdbmsField(List<Map<String, Object>> tableStructure) {		
		
		// The array is filled in row order with one field per row, so its length equals the row
		// count.
		DWRdbmsField[] structureFiled= new DWRdbmsField[tableStructure.size()];		
		int index = 0;
		for (Map<String, Object> map : tableStructure) {	
			// FIELD_TYPE is lower-cased, so "VARCHAR" and "varchar" hit the same case; a missing
			// FIELD_TYPE or FIELD_NAME throws NullPointerException.
			String fieldType= map.get(FIELD_METADATA_FIELD_TYPE).toString().toLowerCase();			
			String fieldName= map.get(FIELD_METADATA_FIELD_NAME).toString(); 
			boolean isKey= parseStringValueToBoolean(FIELD_METADATA_IS_KEY, map);
			boolean nullable= parseStringValueToBoolean(FIELD_METADATA_NULLABLE, map);
			int size= parseStringValueToInt(FIELD_METADATA_SIZE, map);
			String defaultValue= (String)map.get(FIELD_METADATA_DEFAULT_VALUE);
			
			switch(fieldType) {
			case "char":
			case "varchar":
			case "nvarchar":
			case "tinytext":
			case "text":
			case "mediumtext":
			case "longtext":
				structureFiled[index]= DWRdbmsUtils.createStringField(fieldName, size, nullable, isKey, defaultValue);	
				break;
			case "json":
				structureFiled[index]= DWRdbmsUtils.createJsonField(fieldName, size, nullable, isKey, defaultValue);	
				break;
			case "number":
			case "float":
			case "double":
			case "decimal":
				// Scale is read only for these numeric types. For example, decimal with SCALE "2"
				// becomes a decimal field, and that factory is not given isKey.
				int scale= parseStringValueToInt(FIELD_METADATA_SCALE, map);
				if(scale > 0) {
					structureFiled[index]= DWRdbmsUtils.createDecimalField(fieldName, size, nullable, scale, defaultValue);	
				}else {
					// no scale: treated as an integer field
					structureFiled[index]= DWRdbmsUtils.createIntegerField(fieldName, size, nullable, isKey, defaultValue);	
				}
				break;
			case "tinyint":
			case "smallint":
			case "mediumint":
			case "int":
			case "bigint":
			case "bit":
			// time, year and timestamp are built as integer fields, not as date fields.
			case "time":
			case "year":
			case "timestamp":
				structureFiled[index]= DWRdbmsUtils.createIntegerField(fieldName, size, nullable, isKey, defaultValue);
				break;
			case "date":
				structureFiled[index]= DWRdbmsUtils.createDateField(fieldName, nullable, isKey, defaultValue);								
				break;
			case "datetime":				
				structureFiled[index]= DWRdbmsUtils.createDatetimeField(fieldName, nullable, isKey, defaultValue);												
				break;
			case "binary":				
			case "varbinary":				
			case "tinyblob":				
			case "blob":				
			case "mediumblob":				
			case "longblob":				
				// Binary types get a plain field with scale 0, with the column type as its value
				// type.
				structureFiled[index]= new DWRdbmsField(fieldName, fieldType, size, 0, nullable, isKey, defaultValue);														
				break;
			default:
				// An unknown type aborts the load of the whole table, not just this field.
				throw new DWMetadataException("This field type ["+ fieldType +"] is not supported!");
			}
			
			// The version and auto-increment flags are applied after the switch, to whichever
			// field it built.
			if(parseStringValueToBoolean(FIELD_METADATA_IS_VERSION, map)) {
				structureFiled[index].setVersionControl();
			}
			
			if(parseStringValueToBoolean(FIELD_METADATA_IS_AUTO_INCREMENT, map)) {
				structureFiled[index].setAutoIncrement();
			}

			index++;
		}
		
		return structureFiled;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public DWRdbmsMetadata load(String name) {		

		// The table row must exist before anything else is queried; otherwise the not-found
		// exception carries the name.
		List<Map<String, Object>> tableInfo= getTableDescription(name);
		
		if (tableInfo == null || tableInfo.isEmpty()) {
			throw new DWMetadataNotFoundException(name);
		}
		
		DWRdbmsMetadata tableMetadata = DWRdbmsUtils.createMetadata(name);	
		
		//將Table的顯示名稱、描述、資料刪除規則、提示欄位及預設值 存起來
		Map<String, Object> tableInfoMap= tableInfo.get(0);
		// Only the first matching table row is used. A missing display name, description, delete
		// constraint or hint field becomes "", while the insert and update defaults below stay
		// null.
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("table_display_name") ? tableInfoMap.get("table_display_name") : ""), DWRdbmsAttributes.RDBMS_TABLE_DISPLAYNAME));		
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("table_description") ? tableInfoMap.get("table_description") : ""), DWRdbmsAttributes.RDBMS_TABLE_DESCRIPTION));		
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("delete_constraint") ? tableInfoMap.get("delete_constraint") : ""), DWRdbmsAttributes.RDBMS_DELETECONSTRAINT));		
		
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("hint_field") ? tableInfoMap.get("hint_field") : ""), DWRdbmsAttributes.RDBMS_HINTFIELD));
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("insert_default_value") ? tableInfoMap.get("insert_default_value") : null), DWRdbmsAttributes.RDBMS_INSERT_DEFAULT_VALUE));
		tableMetadata.addAttribute(DWValueAttribute.create((null != tableInfoMap.get("update_default_value") ? tableInfoMap.get("update_default_value") : null), DWRdbmsAttributes.RDBMS_UPDATE_DEFAULT_VALUE));
		
		 // A table row with no field rows is an error, so a table with zero fields never loads.
		 List<Map<String, Object>> tableStructure= getTableStructure(name);
		if (tableStructure == null || tableStructure.isEmpty()) {
			throw new DWMetadataException("The table["+ name +"] has no any fields description in the dw_rdbms_fields!");
		}									

		// Fields are added in row order, before the container add and before the relationships, so
		// a relation error propagates only after the container already has this metadata.
		DWRdbmsField[] structureFiled= generateDWRdbmsField(tableStructure);
		for (int i = 0; i < structureFiled.length; i++) {
			tableMetadata.addField(structureFiled[i]);
		}	
		// add pure table metadata into cache
		DWMetadataContainer.add(tableMetadata);
		
		//將關聯資訊加入進cache
		tableMetadata = (DWRdbmsMetadata) buildDWRelationshipAttributies(name, tableMetadata);
		// The returned object is the same instance created above, now holding fields and
		// relationships.
		return tableMetadata;
	}
	
	//找出所有 table name
	public List<String> getTableNames(){

		// Names come back in query order; a row with a null table_name gives a null entry.
		List<Map<String, Object>> tableNameList = select("select table_name from dw_rdbms_tables");
		return tableNameList.stream().map(r -> (String) r.get("table_name")).collect(Collectors.toList()) ;
		
	}

}
