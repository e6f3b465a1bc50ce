/*
 * Turns table, column, primary-key and index changes into ordered lists of SQL statements and can
 * run them through a DWDao. Each public method gathers DDL text from DDLGenerator. For table and
 * column changes it also adds matching metadata statements from MetadataSqlGenerator. It then
 * hands the list to executeSql, which runs the statements one by one in list order and records a
 * success flag for each. Column and key changes first read the table's current primary keys from
 * metadata with getPrimaryKeys, and adding columns also reads the next metadata sequence number.
 * Every method returns a DDLResult that pairs the flags with the generated statements, so callers
 * can inspect the SQL even when nothing was executed.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DWMetadataUtil {

    /**
     * Package-private constructor; every method of the class is static.
     */
    DWMetadataUtil() {
    }

    /**
     * Shared logger that executeSql uses to record each statement that fails.
     */
    private static Log log = LogFactory.getLog(DWMetadataUtil.class);

    /**
     * 创建数据库表
     * @param dao
     * @param table 数据表
     * @param dropFirst 存在时，先删除，默认为true
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult createTable(@NotNull DWDao dao, @NotNull Table table, @Nullable Boolean dropFirst, @Nullable Boolean executeSql) throws Exception {
        // Statements are collected in the order they must run: the table DDL first, then the
        // metadata writes that describe the table.
        List<String> sqlList = new ArrayList<>();
        // A null dropFirst means true, so by default an existing table is dropped and recreated
        // and its old metadata rows are removed before the new ones are written.
        if(Objects.isNull(dropFirst)){
            dropFirst = true;
        }
        sqlList.addAll(DDLGenerator.createTable(table, dropFirst));
        // Old metadata is cleared only when the table is being dropped; with dropFirst false the
        // CREATE has no DROP before it and existing metadata rows are left as they are.
        if (dropFirst){
            //先清理元模数据
            sqlList.addAll(MetadataSqlGenerator.deleteTable(table.getTableName()));
        }
        //写入元模元数据
        sqlList.addAll(MetadataSqlGenerator.createTable(table));
        // Results line up by index with sqlList; the result list is empty when executeSql is
        // false.
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 删除数据库表
     * @param dao
     * @param tableName 表名
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult deleteTable(@NotNull DWDao dao, @NotNull String tableName, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        // The DROP TABLE IF EXISTS statement comes before the metadata removal, and executeSql
        // keeps going after a failure, so a failing drop still lets the metadata statements run
        // and report their own flags.
        sqlList.add(DDLGenerator.deleteTable(tableName));
        sqlList.addAll(MetadataSqlGenerator.deleteTable(tableName));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 添加字段
     * @param dao
     * @param tableName 表名
     * @param fieldList 字段（数据表字段）
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult addColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<Field> fieldList, @Nullable Boolean executeSql) throws Exception {
        // The current primary keys come from metadata, not from the live table;
        // DDLGenerator.addColumn extends this list in place when new fields are keys, and it
        // throws if a new field is a key while this list is empty.
        List<String> pks = getPrimaryKeys(dao, tableName);
        List<String> sqlList = new ArrayList<>();
        sqlList.add(DDLGenerator.addColumn(tableName, fieldList, pks));
        // The starting sequence is read before any statement runs, so it reflects the metadata as
        // it stood before these fields are inserted; getNextSeq yields -1 when no value is found.
        int beginSeq = getNextSeq(dao, tableName);
        sqlList.add(MetadataSqlGenerator.insertFields(tableName, fieldList, beginSeq));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 修改字段
     * @param dao
     * @param tableName 表名
     * @param fieldList 字段（数据表字段）
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult modifyColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<Field> fieldList, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        // Keys are not read here because the generated statement holds only CHANGE COLUMN clauses
        // and does not touch the primary key; the metadata updates follow the single ALTER.
        sqlList.add(DDLGenerator.modifyColumn(tableName, fieldList));
        sqlList.addAll(MetadataSqlGenerator.updateFields(tableName, fieldList));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 删除字段
     * @param dao
     * @param tableName 表名
     * @param columnNames 列名（数据表字段对应的列名）
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult deleteColumn(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        // The existing keys decide whether the ALTER must also drop and rebuild the primary key,
        // which happens when any removed column is one of them.
        List<String> pks = getPrimaryKeys(dao, tableName);
        List<String> sqlList = new ArrayList<>();
        sqlList.add(DDLGenerator.deleteColumn(tableName, columnNames, pks));
        sqlList.addAll(MetadataSqlGenerator.deleteFields(tableName, columnNames));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 设置成主键
     * @param dao
     * @param tableName 表名
     * @param columnNames 列名
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult setColumnIntoPrimaryKey(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        // The generated statement always drops the primary key and re-adds it with the existing
        // keys plus columnNames; the pks list is extended in place.
        List<String> pks = getPrimaryKeys(dao, tableName);
        List<String> sqlList = new ArrayList<>();
        sqlList.add(DDLGenerator.setColumnIntoPrimaryKey(tableName, columnNames, pks));
        sqlList.addAll(MetadataSqlGenerator.setColumnIsPrimaryKey(tableName,columnNames));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 创建索引
     * @param dao
     * @param tableName 表名
     * @param indexEnum 索引类型
     * @param indexName 索引名称
     * @param columnNames 索引包含的列名
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult createIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull IndexEnum indexEnum, @Nullable String indexName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        // Index changes generate DDL only; unlike table and column changes, no metadata statements
        // are added.
        sqlList.add(DDLGenerator.createIndex(tableName, indexEnum, indexName, columnNames));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }


    /**
     * 删除索引
     * @param dao
     * @param tableName 表名
     * @param columnNames 索引包含的列名
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult deleteIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull List<String> columnNames, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        // The index name is derived from the column names joined with underscores, which matches
        // the default name createIndex uses when no indexName is given.
        sqlList.add(DDLGenerator.deleteIndex(tableName, columnNames));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 删除索引
     * @param dao
     * @param tableName 表名
     * @param indexName 索引名
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return sql 执行结果
     * */
    public static DDLResult deleteIndex(@NotNull DWDao dao, @NotNull String tableName, @NotNull String indexName, @Nullable Boolean executeSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add(DDLGenerator.deleteIndex(tableName, indexName));
        List<Boolean> executeResult = executeSql(dao, sqlList, executeSql);
        return new DDLResult(executeResult, sqlList);
    }

    /**
     * 执行sql语句，并把执行的结果存入resultList中
     * @param dao
     * @param sqlList 待执行的sql
     * @param executeSql 是否执行sql语句，默认为true
     *
     * @return resultList 执行sql的结果
     * */
    static List<Boolean> executeSql(DWDao dao, List<String> sqlList, Boolean executeSql) throws Exception {
        List<Boolean> resultList = new ArrayList<>();
        // A null executeSql means true; when it is false nothing is run and an empty list is
        // returned.
        if (Objects.isNull(executeSql)){
            executeSql = true;
        }
        if (executeSql){
            // Management fields and tenant handling are switched off for these statements.
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setManagementFieldEnabled(false);
            option.setTenantEnabled(false);
            // Statements run in list order with no parameters; a failure is logged and recorded as
            // false and the loop carries on. Example: three statements where the second throws
            // give [true, false, true].
            for (String sql: sqlList) {
                try {
                    dao.update(option, sql, new Object[]{});
                    resultList.add(true);
                }catch (Exception e){
                    log.error("execute sql["+ sql + "] error", e);
                    resultList.add(false);
                }
            }
        }
        return resultList;
    }

    /**
     * 获取表主键
     * @param dao
     * @param tableName 表名
     *
     * @return 表主键列表
     * */
    static List<String> getPrimaryKeys(DWDao dao, String tableName) throws Exception {
        String sql = MetadataSqlGenerator.getPrimaryKey(tableName);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Only tenant handling is switched off for this query; management fields keep their
        // default setting.
        option.setTenantEnabled(false);
        List<String> pks =  new ArrayList<>();
        List<Map<String, Object>> result = dao.select(option, sql, new Object[]{});
        // Each row's "pk" value is read and rows where it is null are skipped, so a table with no
        // recorded keys yields an empty list.
        for (Map<String, Object> map: result) {
            Object pk = map.get("pk");
            if (Objects.nonNull(pk)){
                pks.add(Objects.toString(pk));
            }
        }
        return pks;
    }

    /**
     * 获取下一个SEQ
     * @param dao
     * @param tableName 表名
     *
     * @return 下一个元模数据的seq，取不到时为-1
     * */
    static int getNextSeq(DWDao dao, String tableName) throws Exception {
        String sql = MetadataSqlGenerator.getNextSeq(tableName);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> result = dao.select(option, sql, new Object[]{});
        // The query is expected to return at least one row; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        Map<String, Object> map = result.get(0);
        if (Objects.nonNull(map)){
            Object seq = map.get("seq");
            if (Objects.nonNull(seq)){
                // The value is parsed from its string form, so a numeric 7 from the driver gives
                // 7; a null row map or a null seq falls through to -1.
                return Integer.parseInt(Objects.toString(seq));
            }
        }
        return -1;
    }
}
