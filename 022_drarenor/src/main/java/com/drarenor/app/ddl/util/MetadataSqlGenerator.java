/*
 * Turns a table model or a list of column changes into INSERT, UPDATE, DELETE and SELECT text for
 * the two metadata tables: one table row plus one row per field. Every value goes through literal,
 * so names, comments and defaults are embedded as escaped string literals, or NULL when absent.
 * Sizes and scales fall back to the data type defaults. Field rows carry a SEQ position, which
 * createTable starts at 1; getNextSeq yields the next free position as a beginSeq for
 * insertFields.
 */
package com.drarenor.app.ddl.util;

import com.drarenor.app.ddl.enums.DataTypeEnum;
import com.drarenor.app.ddl.model.Field;
import com.drarenor.app.ddl.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds the statements that keep the table metadata (dw_rdbms_tables, dw_rdbms_fields, read by
 * DWRdbMetadataLoader) in step with the DDL of DDLGenerator. The statements are returned as text
 * beside the DDL, so values are written as quoted literals (quotes and backslashes doubled).
 */
public final class MetadataSqlGenerator {

    private static final String TABLES = "dw_rdbms_tables";
    private static final String FIELDS = "dw_rdbms_fields";
    /**
     * Column order of each VALUES tuple: fieldValues supplies the nine middle values, and
     * insertFields adds TABLE_NAME before them and SEQ after them.
     */
    private static final String FIELD_COLUMNS = "(TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, SCALE, IS_AUTO_INCREMENT, DEFAULT_VALUE, FIELD_DESCRIPTION, SEQ)";

    MetadataSqlGenerator() {
    }

    /**
     * The table's name doubles as its display name. The field INSERT is skipped for a table
     * without fields, since insertFields with an empty list leaves nothing after VALUES.
     */
    public static List<String> createTable(Table table) {
        List<String> sqlList = new ArrayList<>();
        String tableName = table.getTableName();
        sqlList.add(String.format("INSERT INTO %s (table_name, table_display_name, table_description) VALUES (%s, %s, %s)",
                TABLES, literal(tableName), literal(tableName), literal(table.getComment())));
        if (!table.getFields().isEmpty()) {
            sqlList.add(insertFields(tableName, table.getFields(), 1));
        }
        return sqlList;
    }

    public static List<String> deleteTable(String tableName) {
        List<String> sqlList = new ArrayList<>();
        // The field rows go first, then the table row, both matched by name.
        sqlList.add(String.format("DELETE FROM %s WHERE TABLE_NAME = %s", FIELDS, literal(tableName)));
        sqlList.add(String.format("DELETE FROM %s WHERE table_name = %s", TABLES, literal(tableName)));
        return sqlList;
    }

    /**
     * One INSERT of all fields, numbered from beginSeq in list order.
     */
    public static String insertFields(String tableName, List<Field> fieldList, int beginSeq) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(FIELDS).append(" ").append(FIELD_COLUMNS).append(" VALUES ");
        int seq = beginSeq;
        for (Field field : fieldList) {
            // A comma goes before every tuple but the first; two fields with beginSeq 5 yield
            // (..., 5), (..., 6).
            if (seq != beginSeq) {
                sql.append(", ");
            }
            sql.append("(").append(literal(tableName)).append(", ").append(fieldValues(field)).append(", ").append(seq++).append(")");
        }
        return sql.toString();
    }

    /**
     * Builds one UPDATE per field, found by table and column name. SEQ is left alone, so the field
     * keeps its position, and type, size and scale are derived as on insert.
     */
    public static List<String> updateFields(String tableName, List<Field> fieldList) {
        List<String> sqlList = new ArrayList<>();
        for (Field field : fieldList) {
            DataTypeEnum dataType = field.getDataType();
            sqlList.add(String.format("UPDATE %s SET FIELD_TYPE = %s, IS_KEY = %s, NULLABLE = %s, SIZE = %s, SCALE = %s, IS_AUTO_INCREMENT = %s, DEFAULT_VALUE = %s, FIELD_DESCRIPTION = %s WHERE TABLE_NAME = %s AND FIELD_NAME = %s",
                    FIELDS, literal(dataType.getName().toLowerCase()), flag(field.isPK()), flag(field.nullable()),
                    literal(size(field)), literal(scale(field)), flag(field.getAutoIncrement()),
                    literal(field.getDefaultValue()), literal(field.getComment()), literal(tableName), literal(field.getColumnName())));
        }
        return sqlList;
    }

    public static List<String> deleteFields(String tableName, List<String> columnNames) {
        List<String> sqlList = new ArrayList<>();
        for (String columnName : columnNames) {
            sqlList.add(String.format("DELETE FROM %s WHERE TABLE_NAME = %s AND FIELD_NAME = %s", FIELDS, literal(tableName), literal(columnName)));
        }
        return sqlList;
    }

    public static List<String> setColumnIsPrimaryKey(String tableName, List<String> columnNames) {
        List<String> sqlList = new ArrayList<>();
        for (String columnName : columnNames) {
            // Marks each listed column as a key and, since key columns cannot hold nulls, as not
            // nullable.
            sqlList.add(String.format("UPDATE %s SET IS_KEY = 'Y', NULLABLE = 'N' WHERE TABLE_NAME = %s AND FIELD_NAME = %s", FIELDS, literal(tableName), literal(columnName)));
        }
        return sqlList;
    }

    /**
     * Query of the primary key columns of a table, one row each, in column "pk".
     */
    public static String getPrimaryKey(String tableName) {
        // Ordered by SEQ, so a composite key lists its columns in field order.
        return String.format("SELECT FIELD_NAME AS pk FROM %s WHERE TABLE_NAME = %s AND IS_KEY = 'Y' ORDER BY SEQ", FIELDS, literal(tableName));
    }

    /**
     * Query of the next free field number of a table, in column "seq".
     */
    public static String getNextSeq(String tableName) {
        // COALESCE makes a table with no field rows start at 1; a table with fields up to SEQ 7
        // gets 8.
        return String.format("SELECT COALESCE(MAX(SEQ), 0) + 1 AS seq FROM %s WHERE TABLE_NAME = %s", FIELDS, literal(tableName));
    }

    private static String fieldValues(Field field) {
        return String.join(", ", literal(field.getColumnName()), literal(field.getDataType().getName().toLowerCase()),
                flag(field.isPK()), flag(field.nullable()), literal(size(field)), literal(scale(field)),
                flag(field.getAutoIncrement()), literal(field.getDefaultValue()), literal(field.getComment()));
    }

    private static String size(Field field) {
        // An explicit size wins over the data type's default. When both are null, literal writes
        // NULL; otherwise the number is stored as quoted text, e.g. '50'.
        Integer size = Objects.nonNull(field.getSize()) ? field.getSize() : field.getDataType().getDefaultSize();
        return Objects.toString(size, null);
    }

    private static String scale(Field field) {
        Integer scale = Objects.nonNull(field.getScale()) ? field.getScale() : field.getDataType().getDefaultScale();
        return Objects.toString(scale, null);
    }

    private static String flag(boolean value) {
        return value ? "'Y'" : "'N'";
    }

    private static String literal(String value) {
        // Doubles each backslash and each single quote inside the quotes, so O'Brien becomes
        // 'O''Brien'. Null becomes the bare keyword NULL.
        return Objects.isNull(value) ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
