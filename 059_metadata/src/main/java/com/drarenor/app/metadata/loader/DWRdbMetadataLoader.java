/*
 * Builds DWRdbmsMetadata for a table from three catalogue tables read through a Spring-supplied
 * QueryRunner: dw_rdbms_tables gives table-level values, dw_rdbms_fields gives one field per row,
 * and dw_rdbms_relations gives join relationships. load reads them in that order and converts type
 * names into fields with generateDWRdbmsField. It then hands the result to DWMetadataContainer and
 * attaches relationship attributes to that same instance.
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

public class DWRdbMetadataLoader extends DWMetadataLoader<DWRdbmsMetadata>
{
	/**
	 * Column keys read from each dw_rdbms_fields row; the helpers below parse Y/N flags and
	 * numeric strings.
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


	/**
	 * Registration happens during construction, so constructing fails if the manager already holds
	 * a loader for the same metadata type until cleanLoader is called.
	 */
	public DWRdbMetadataLoader()
	{
		DWMetadataLoaderManager.registerLoader(this);
	}

	/**
	 * Fetches the "dw-queryRunner" bean on each call; any exception from the query is rethrown as
	 * DWMetadataException "load failed!" with the cause kept.
	 */
	private static List<Map<String,Object>> select(String statement, Object... params) throws DWMetadataException
	{
		QueryRunner queryRunner = (QueryRunner) SpringContextUtils.getBean("dw-queryRunner");
		try
		{
			// MapListHandler's default row processor builds case-insensitive maps, so keys such as
			// "Type" or "table_display_name" below match whatever case the driver reports.
			List<Map<String,Object>> result = queryRunner.query(statement, new MapListHandler(),params);
			return result;
		}
		catch(Exception e)
		{
			throw new DWMetadataException("load failed!", e);
		}
	}

	private static List<Map<String,Object>> getTableStructure(String tableNo)
	{
		String structureSql = "SELECT * FROM dw_rdbms_fields WHERE 1=1 AND TABLE_NAME= ?";
		return select(structureSql, tableNo);
	}

	private static List<Map<String, Object>> getTableRelationship(String params) {
		String relationSql = "SELECT * FROM dw_rdbms_relations WHERE 1=1 AND PRIMARY_TABLE_NO= ?  ";
		return select(relationSql, params);
	}

	private static List<Map<String,Object>> getTableDescription(String params)
	{
		String sql="SELECT * FROM dw_rdbms_tables WHERE 1=1 AND table_name= ?  ";
		return select(sql, params);
	}

	/**
	 * Adds one relationship attribute to tableMetadata for each dw_rdbms_relations row whose
	 * PRIMARY_TABLE_NO is tableNo, then returns that same object; with no rows it is returned
	 * unchanged.
	 */
	private static DWRdbmsMetadata buildDWRelationshipAttributies(String tableNo, DWRdbmsMetadata tableMetadata) {
		List<Map<String, Object>> relationship = getTableRelationship(tableNo);
		if (relationship == null || relationship.isEmpty()) {
			return tableMetadata;
		}

		for (Map<String, Object> relationMap : relationship) {
			DWRdbmsRelationshipAttribute oneToManyAttribute = new DWRdbmsRelationshipAttribute(tableMetadata,
					relationMap.get("REFERENCE_TABLE_NO").toString());

			// Optional column; when present, its text must equal an enum constant name exactly, or
			// Enum.valueOf throws IllegalArgumentException.
			String relationTypeString = (String) relationMap.get("Type");
			if (relationTypeString != null) {
				DWRdbmsRelationType relationType = Enum.valueOf(DWRdbmsRelationType.class, relationTypeString);
				oneToManyAttribute.setType(relationType);
			}

			// Every relationship gets the same name, so getAttribute returns only the first one,
			// while getAttributes by class returns them all.
			oneToManyAttribute.setName(DWRdbmsRelationshipAttribute.NAME);
			// 設定 PK - FK
			String[] primaryTablePKArr = relationMap.get("PRIMARY_TABLE_PK").toString().split(",");
			String[] referenceTablePKArr = relationMap.get("REFERENCE_TABLE_PK").toString().split(",");
			// Key lists pair up by position after a plain comma split with no trimming. "A,B" with
			// "X,Y" joins A to X and B to Y, while "A, B" yields " B". Unequal counts throw.
			if (primaryTablePKArr.length != referenceTablePKArr.length) {
				throw new DWMetadataException("PK數量設定錯誤!!");
			}

			for (int i = 0; i < primaryTablePKArr.length; i++) {
				oneToManyAttribute.addJoinColumn(primaryTablePKArr[i], referenceTablePKArr[i]);
			}

			// 設定OneToMany
			tableMetadata.addAttribute(oneToManyAttribute);
		}
		return tableMetadata;
	}

	/**
	 * True only for "Y" in any case; null, "N" or any other text gives false. A non-String column
	 * value throws ClassCastException.
	 */
	private static boolean parseStringValueToBoolean(String key, Map<String, Object> valueMap) {
		boolean result = false;
		String value = (String)valueMap.get(key);
		if( "Y".equalsIgnoreCase(value)) {
			result = true;
		}
		return result;
	}

	/**
	 * Null or empty gives 0; otherwise Integer.parseInt applies, so "12" gives 12, while " 12" or
	 * "1.5" throws NumberFormatException.
	 */
	private static int parseStringValueToInt(String key, Map<String, Object> valueMap)
	{
		String value = (String)valueMap.get(key);
		if (value == null || value.isEmpty())
		{
			return 0;
		}
		else
		{
			return Integer.parseInt(value);
		}
	}

	/**
	 * Builds one field per row, in row order, into an array sized to the row count; one
	 * unsupported type aborts the whole batch.
	 */
	public static DWRdbmsField[] generateDWRdbmsField(List<Map<String, Object>> tableStructure )
	{
		DWRdbmsField[] structureFiled = new DWRdbmsField[tableStructure.size()];
		int index = 0;
		for(Map<String, Object> map : tableStructure)
		{
			// Lowercased so that "VARCHAR" and "varchar" reach the same case; a missing FIELD_TYPE
			// or FIELD_NAME throws NullPointerException here.
			String fieldType = map.get(FIELD_METADATA_FIELD_TYPE).toString().toLowerCase();
			String fieldName = map.get(FIELD_METADATA_FIELD_NAME).toString();

			boolean isKey = parseStringValueToBoolean(FIELD_METADATA_IS_KEY, map);
			boolean nullable = parseStringValueToBoolean(FIELD_METADATA_NULLABLE, map);
			int size = parseStringValueToInt(FIELD_METADATA_SIZE, map);
			String defaultValue = (String)map.get(FIELD_METADATA_DEFAULT_VALUE);
			switch(fieldType)
			{
				case "char":
				case "varchar":
				case "nvarchar":
				case "tinytext":
				case "text":
				case "mediumtext":
				case "longtext":
					structureFiled[index] = DWRdbmsUtils.createStringField(fieldName, size, nullable, isKey,defaultValue);
					break;
				case "json":
					structureFiled[index] = DWRdbmsUtils.createJsonField(fieldName, size, nullable, isKey,defaultValue);
					break;
				case "number":
				case "float":
				case "double":
				case "decimal":
				{
					// Scale decides the kind: decimal with size 10 and scale 2 becomes a decimal
					// field, while scale 0 or a missing SCALE gives an integer field.
					int scale = parseStringValueToInt(FIELD_METADATA_SCALE, map);
					if (scale > 0)
					{
						structureFiled[index] = DWRdbmsUtils.createDecimalField(fieldName, size,
								nullable, scale,defaultValue);
					}
					else
					{
						structureFiled[index] = DWRdbmsUtils.createIntegerField(fieldName, size, nullable, isKey,defaultValue);
					}
				}
					break;
				case "tinyint":
				case "smallint":
				case "mediumint":
				case "int":
				case "bigint":
				case "bit":
				case "time":
				case "year":
				case "timestamp":
					structureFiled[index] = DWRdbmsUtils.createIntegerField(fieldName, size, nullable, isKey,defaultValue);
					break;
				case "date":
					structureFiled[index] = DWRdbmsUtils.createDateField(fieldName, nullable, isKey,defaultValue);
					break;
				case "datetime":
					structureFiled[index] = DWRdbmsUtils.createDatetimeField(fieldName, nullable, isKey,defaultValue);
					break;
				case "binary":
				case "varbinary":
				case "tinyblob":
				case "blob":
				case "mediumblob":
				case "longblob":
					// Binary and blob types get a plain DWRdbmsField that carries the lowercased
					// type name and scale 0.
					structureFiled[index] = new DWRdbmsField(fieldName, fieldType, size,0, nullable, isKey,defaultValue);
					break;
				default:
					throw new DWMetadataException("This field type [" + fieldType + "] is not supported!");
			}

			// Version and auto-increment flags are applied after the factory call, so they work
			// for every supported type.
			boolean isVersion = parseStringValueToBoolean(FIELD_METADATA_IS_VERSION, map);
			if( isVersion)
			{
				structureFiled[index].setVersionControl();
			}

			boolean isAutoIncrement = parseStringValueToBoolean(FIELD_METADATA_IS_AUTO_INCREMENT, map);
			if( isAutoIncrement )
			{
				structureFiled[index].setAutoIncrement();
			}

			index++;
		}
		return structureFiled;
	}

	/**
	 * Uses the table name exactly as given, with no case change. Throws
	 * DWMetadataNotFoundException when dw_rdbms_tables has no row, and DWMetadataException when
	 * dw_rdbms_fields has none; only the first description row is used.
	 */
	@Override
	public DWRdbmsMetadata load(String name)
	{
		List<Map<String, Object>> tableInfo = getTableDescription(name);
		if (tableInfo == null || tableInfo.isEmpty()) {
			throw new DWMetadataNotFoundException(name);
		}

		DWRdbmsMetadata tableMetadata =  DWRdbmsUtils.createMetadata(name);
		Map<String,Object> tableInfoMap = tableInfo.get(0);
		// A missing display name, description, delete constraint or hint field becomes an empty
		// string.
		tableMetadata.addAttribute(
				DWValueAttribute.create( (null != tableInfoMap.get("table_display_name"))? tableInfoMap.get("table_display_name") : "",DWRdbmsAttributes.RDBMS_TABLE_DISPLAYNAME));

		tableMetadata.addAttribute(
				DWValueAttribute.create(null !=tableInfoMap.get("table_description")? tableInfoMap.get("table_description"):"",DWRdbmsAttributes.RDBMS_TABLE_DESCRIPTION));

		tableMetadata.addAttribute(
				DWValueAttribute.create(null !=tableInfoMap.get("delete_constraint")? tableInfoMap.get("delete_constraint"):"", DWRdbmsAttributes.RDBMS_DELETECONSTRAINT));

		tableMetadata.addAttribute(
				DWValueAttribute.create(null !=tableInfoMap.get("hint_field")? tableInfoMap.get("hint_field"):"", DWRdbmsAttributes.RDBMS_HINTFIELD));
		// Insert and update defaults stay null when absent, unlike the four attributes above.
		tableMetadata.addAttribute(
				DWValueAttribute.create(null !=tableInfoMap.get("insert_default_value")? tableInfoMap.get("insert_default_value"):null, DWRdbmsAttributes.RDBMS_INSERT_DEFAULT_VALUE));
		tableMetadata.addAttribute(
				DWValueAttribute.create(null !=tableInfoMap.get("update_default_value")? tableInfoMap.get("update_default_value"):null, DWRdbmsAttributes.RDBMS_UPDATE_DEFAULT_VALUE));

		List<Map<String, Object>> tableStructure = getTableStructure(name);

		if( tableStructure==null || tableStructure.isEmpty() )
		{
			throw new DWMetadataException("The table[" + name + "] has no any fields description in the dw_rdbms_fields!");
		}

		// Fields are added in dw_rdbms_fields row order, and getFields later returns them in that
		// order.
		DWRdbmsField[] structureFiled = generateDWRdbmsField(tableStructure);
		for(int i=0; i<structureFiled.length; i++ )
		{
			tableMetadata.addField(structureFiled[i]);
		}
		// The metadata goes into DWMetadataContainer before relationships are attached.
		// buildDWRelationshipAttributies mutates and returns this same instance, so the object
		// passed to the container is the one that gains them, even if attaching later throws.
		DWMetadataContainer.add(tableMetadata);
		tableMetadata =buildDWRelationshipAttributies(name, tableMetadata);
		return tableMetadata;
	}

	/**
	 * Lists every table_name in dw_rdbms_tables in the order the database returns them; a null
	 * column gives a null entry.
	 */
	public List<String> getTableNames()
	{
		List<Map<String,Object>> tableNameList =  select("select table_name from dw_rdbms_tables");

		return tableNameList.stream().map((r)->(String) r.get("table_name")).collect(Collectors.toList());
	}
}
