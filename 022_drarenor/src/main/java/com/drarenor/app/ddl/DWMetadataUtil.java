/*
 * Builds, and optionally runs, SQL that changes a physical table and its matching metadata rows
 * for tables, columns, primary keys and indexes. Each public operation collects statements from
 * DDLGenerator and MetadataSqlGenerator into one ordered list. It hands that list to executeSql
 * and wraps the list and the per-statement outcomes in a DDLResult. Column operations may first
 * query the database through getPrimaryKeys or getNextSeq, so the generated SQL can use the
 * current primary key or column sequence. Index operations touch only the physical table and write
 * no metadata.
 */
package com.drarenor.app.ddl;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.ddl.enums.IndexEnum;
import com.drarenor.app.ddl.model.DDLResult;
import com.drarenor.app.ddl.model.Field;
import com.drarenor.app.ddl.model.Table;
import com.drarenor.app.ddl.util.DDLGenerator;
import com.drarenor.app.ddl.util.MetadataSqlGenerator;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DWMetadataUtil {

    DWMetadataUtil() {
    }

    /**
     * Shared logger; executeSql writes each failing statement and its exception here.
     */
    private static Log log = LogFactory.getLog(DWMetadataUtil.class);

    /**
     * A null dropFirst is taken as true, so by default the table and its metadata rows are dropped
     * before being recreated. Statements run in this order: physical DDL, then the metadata delete
     * (only when dropping), then the metadata insert.
     */
    public static DDLResult createTable(@NotNull DWDao dao, @NotNull Table table, @Nullable Boolean dropFirst, @Nullable Boolean executeSql) throws Exception {
        //创建表的SQL语句
        List<String> sqlList = new ArrayList<>();
        if(Objects.isNull(dropFirst)) {
            dropFirst = true;
        }

        //物理表的DDL
        sqlList.addAll(DDLGenerator.createTable(table, dropFirst));

        //元数据
        if(dropFirst) {
            // Added only when dropFirst holds; with dropFirst false no metadata delete statement
            // is generated before the insert.
            sqlList.addAll(MetadataSqlGenerator.deleteTable(table.getTableName()));
        }
        sqlList.addAll(MetadataSqlGenerator.createTable(table));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        // When the statements ran, index i of the result list matches index i of sqlList. When
        // executeSql is false the result list is empty but sqlList still holds every generated
        // statement.
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * The physical delete statement comes first, then the metadata delete statements. executeSql
     * runs each statement on its own, so a failed physical delete does not stop the metadata
     * deletes.
     */
    public static DDLResult deleteTable(@NotNull DWDao dao, @NotNull String tableName, @Nullable Boolean executeSql) throws Exception {
        //删除表的SQL语句
        List<String> sqlList = new ArrayList<>();

        //物理表的DDL
        sqlList.add(DDLGenerator.deleteTable(tableName));

        //元数据
        sqlList.addAll(MetadataSqlGenerator.deleteTable(tableName));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Reads the table's current primary-key columns before building the add statement, because
     * DDLGenerator.addColumn takes them as input. beginSeq is passed to insertFields as the
     * starting sequence and is -1 when the query yields no seq value.
     */
    public static DDLResult addColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<Field> fieldList, @Nullable Boolean executeSql) throws Exception {
        List<String> pks = getPrimaryKeys(dao, tableName);

        List<String> sqlList = new ArrayList<>();

        //物理表字段的DDL
        sqlList.add(DDLGenerator.addColumn(tableName, fieldList, pks));

        //元数据
        int beginSeq = getNextSeq(dao, tableName);
        sqlList.add(MetadataSqlGenerator.insertFields(tableName, fieldList, beginSeq));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Needs no database reads: one physical modify statement is followed by the metadata update
     * statements for the same fields.
     */
    public static DDLResult modifyColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<Field> fieldList, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();

        //物理表字段的DDL
        sqlList.add(DDLGenerator.modifyColumn(tableName, fieldList));

        //元数据
        sqlList.addAll(MetadataSqlGenerator.updateFields(tableName, fieldList));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Current primary keys are read first and passed to the generator along with the columns to
     * drop. The metadata field deletes follow the physical statement.
     */
    public static DDLResult deleteColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> pks = getPrimaryKeys(dao, tableName);

        List<String> sqlList = new ArrayList<>();

        //物理表字段的DDL
        sqlList.add(DDLGenerator.deleteColumn(tableName, columnNames, pks));

        //元数据
        sqlList.addAll(MetadataSqlGenerator.deleteFields(tableName, columnNames));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Follows the deleteColumn pattern: the current primary keys feed
     * DDLGenerator.setColumnIntoPrimaryKey, then the metadata statements mark the given columns as
     * primary key.
     */
    public static DDLResult setColumnIntoPrimaryKey(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> pks = getPrimaryKeys(dao, tableName);

        List<String> sqlList = new ArrayList<>();

        //物理表字段的DDL
        sqlList.add(DDLGenerator.setColumnIntoPrimaryKey(tableName, columnNames, pks));

        //元数据
        sqlList.addAll(MetadataSqlGenerator.setColumnIsPrimaryKey(tableName, columnNames));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Produces a single index statement with no metadata statement. indexName may be null and is
     * passed as is to DDLGenerator.
     */
    public static DDLResult createIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull IndexEnum indexEnum, @Nullable String indexName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();

        //物理表索引的DDL
        sqlList.add(DDLGenerator.createIndex(tableName, indexEnum, indexName, columnNames));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }


    /**
     * Overload that identifies the index to drop by its columns.
     */
    public static DDLResult deleteIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();

        //物理表索引的DDL
        sqlList.add(DDLGenerator.deleteIndex(tableName, columnNames));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * Overload that identifies the index to drop by name.
     */
    public static DDLResult deleteIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull String indexName, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();

        //物理表索引的DDL
        sqlList.add(DDLGenerator.deleteIndex(tableName, indexName));

        //执行SQL语句并返回结果
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * A null executeSql counts as true. Each statement goes through dao.update with the
     * management-field and tenant options disabled. A failing statement is logged and recorded as
     * false, and the loop continues; if only the second of three fails, the result is [true,
     * false, true].
     */
    static List<Boolean> executeSql(DWDao dao, List<String> sqlList, Boolean executeSql) throws Exception {
        //执行SQL语句并返回结果
        List<Boolean> resultList = new ArrayList<>();

        if(Objects.isNull(executeSql)) {
            executeSql = true;
        }

        if(executeSql) {
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setManagementFieldEnabled(false);
            option.setTenantEnabled(false);

            for(String sql : sqlList) {
                try {
                    dao.update(option, sql);
                    resultList.add(true);
                } catch (Exception e) {
                    log.error("execute sql[" + sql + "] error", e);
                    resultList.add(false);
                }
            }
        }

        return resultList;
    }

    /**
     * Runs the generated primary-key query with the tenant option off and collects each row's "pk"
     * value as a string, skipping nulls. No rows yields an empty list.
     */
    static List<String> getPrimaryKeys(DWDao dao, String tableName) throws Exception {
        String sql = MetadataSqlGenerator.getPrimaryKey(tableName);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        List<String> pks = new ArrayList<>();

        List<Map<String, Object>> result = dao.select(option, sql);
        for(Map<String, Object> map : result) {
            Object pk = map.get("pk");
            if(Objects.nonNull(pk)) {
                pks.add(Objects.toString(pk));
            }
        }

        return pks;
    }

    /**
     * Parses the "seq" value of the first row as an int; a null first row or null seq gives -1. An
     * empty result list makes get(0) throw IndexOutOfBoundsException, and a non-numeric seq makes
     * parseInt throw NumberFormatException.
     */
    static int getNextSeq(DWDao dao, String tableName) throws Exception {
        String sql = MetadataSqlGenerator.getNextSeq(tableName);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        List<Map<String, Object>> result = dao.select(option, sql);
        Map<String, Object> map = result.get(0);
        if(Objects.nonNull(map)) {
            Object seq = map.get("seq");
            if(Objects.nonNull(seq)) {
                return Integer.parseInt(Objects.toString(seq));
            }
        }

        return -1;
    }
}
