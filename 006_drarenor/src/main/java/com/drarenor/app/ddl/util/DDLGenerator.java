/*
 * Builds MySQL-style DDL text for creating and dropping tables, for adding, changing and dropping
 * columns, for rebuilding primary keys and for adding or dropping indexes. Identifiers are wrapped
 * in backticks after escapeIdentifier doubles any backtick, and string constants are wrapped in
 * single quotes after escapeLiteral doubles backslashes and quotes. The fragment helpers
 * generateFiledSql, generatePK and generateIndex each end with a trailing comma. The public
 * builders concatenate these fragments, then strip the last character before closing the statement
 * with a parenthesis or a semicolon. Several builders add to the caller's primary-key list in
 * place.
 */
package com.drarenor.app.ddl.util;

import com.drarenor.app.ddl.enums.DataTypeEnum;
import com.drarenor.app.ddl.enums.IndexEnum;
import com.drarenor.app.ddl.model.Field;
import com.drarenor.app.ddl.model.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

public final class DDLGenerator {
    /**
     * Package-private constructor; every builder is static.
     */
    DDLGenerator(){

    }

    /**
     * 生成创建表的sql语句
     * @param table 表DTD
     * @param dropFirst 为true时，先删除
     *
     * @return sql语句
     * */
    public static List<String> createTable(@NotNull Table table, Boolean dropFirst) throws Exception {
        String tableName = table.getTableName();
        List<String> sqlList = new ArrayList<>();
        // dropFirst is unboxed, so it must not be null here; DWMetadataUtil supplies true when its
        // own caller passes null.
        if (dropFirst){
            sqlList.add(deleteTable(tableName));
        }
        StringBuilder sql = new StringBuilder(
                String.format("CREATE TABLE `%s` ",escapeIdentifier(tableName)));
        StringBuilder fieldsSql = new StringBuilder("(");
        List<String> primaryKeys = new ArrayList<>();
        // Key columns are collected in field order while each column fragment is appended, so the
        // PRIMARY KEY clause follows all column definitions.
        for (Field field: table.getFields()){
            String columnName = field.getColumnName();
            if (field.isPK()){
                primaryKeys.add(columnName);
            }
            fieldsSql.append(generateFiledSql(field));
        }
        fieldsSql.append(generatePK(primaryKeys, false));
        // Strips the comma left by the PRIMARY KEY fragment and closes the column list. Example:
        // with fields id (a key) and name the text ends "PRIMARY KEY (`id`)," before this line and
        // "PRIMARY KEY (`id`))" after it.
        fieldsSql = new StringBuilder(fieldsSql.substring(0, fieldsSql.length() - 1)).append(")");
        sql.append(fieldsSql);

        //COMMENT
        String comment = table.getComment();
        // Table options follow the closing parenthesis directly and are skipped when null.
        if (Objects.nonNull(comment)){
            sql.append(String.format("COMMENT='%s' ", escapeLiteral(comment)));
        }
        //COLLATE
        String collate = table.getCollate();
        if (Objects.nonNull(collate)){
            sql.append(String.format("COLLATE='%s' ", escapeLiteral(collate)));
        }
        sqlList.add(sql.append(";").toString());
        return sqlList;
    }

    /**
     * 生成删除表的sql语句
     * @param tableName 表名
     *
     * @return  sql语句
     * */
    public static String deleteTable(@NotNull String tableName) throws Exception {
        return String.format("DROP TABLE IF EXISTS `%s`;",escapeIdentifier(tableName));
    }

    /**
     * 生成添加字段的sql语句
     * @param tableName 表名
     * @param fieldList 字段
     * @param pks 表的主键
     *
     * @return sql语句
     * */
    public static String addColumn(@NotNull String tableName, @NotNull List<Field> fieldList, List<String> pks) throws Exception {
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)));
        StringBuilder fields = new StringBuilder();
        Set<String> primaryKeys = new HashSet<>();
        // Each field becomes an ADD COLUMN clause that ends with a comma; key fields also go into
        // a HashSet, so their order in the new key is not defined and repeated names collapse into
        // one.
        for (Field field: fieldList){
            fields.append("ADD COLUMN ").append(generateFiledSql(field));
            String columnName = field.getColumnName();
            if (field.isPK()){
                primaryKeys.add(columnName);
            }
        }
        if (!primaryKeys.isEmpty()){
            // Adding a key column needs an existing key to drop first; when pks is null or empty a
            // RuntimeException is thrown instead.
            if (Objects.isNull(pks) || pks.isEmpty()){
                throw new RuntimeException(String.format("data table [%s] primary key is null ！", tableName));
            }
            fields.append("DROP PRIMARY KEY,");
            // pks is extended in place, so afterwards the caller's list also holds the new key
            // columns. Example: pks [id] and a new key field code give "DROP PRIMARY KEY,ADD
            // PRIMARY KEY (`id`,`code`),".
            pks.addAll(primaryKeys);
            String pkSql = generatePK(pks, true);
            fields.append(pkSql.substring(0, pkSql.length() - 1)).append(",");
        }
        // Removes the final comma; an empty fieldList leaves fields empty, and then substring
        // throws StringIndexOutOfBoundsException.
        sql.append(fields.substring(0, fields.length() - 1));
        return sql.append(";").toString();
    }

    /**
     * 生成修改列的sql语句
     * @param tableName 表名
     * @param fieldList 字段名+字段属性
     *
     * @return sql语句
     * */
    public static String modifyColumn(@NotNull String tableName, @NotNull List<Field> fieldList) throws Exception {
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)));
        StringBuilder fields = new StringBuilder();
        for (Field field: fieldList){
            String columnName = field.getColumnName();
            // CHANGE COLUMN names the column twice, old name then new; both come from
            // getColumnName, so the column is redefined under the same name.
            fields.append(String.format("CHANGE COLUMN `%s` ", escapeIdentifier(columnName)));
            fields.append(generateFiledSql(field));
        }
        // Drops the trailing comma of the last fragment. Example: one field a gives "ALTER TABLE
        // `t` CHANGE COLUMN `a` `a` ... ;".
        sql.append(fields.substring(0, fields.length() - 1));
        return sql.append(";").toString();
    }

    /**
     * 生成删除列的sql语句
     * @param tableName 表名
     * @param columnNames 字段名,要删除的字段列名
     * @param pks 表的主键
     *
     * @return sql语句
     * */
    public static String deleteColumn(@NotNull String tableName, @NotNull List<String> columnNames, @NotNull List<String> pks) throws Exception {
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)));
        List<String> deletePK = new ArrayList<>();
        boolean needProcessPK = false;
        //删除的列名有无包含在主键中，若有，则后续要对主键进行处理
        for (String column: columnNames) {
            // Matching is exact and case-sensitive, through List.contains.
            if (pks.contains(column)){
                deletePK.add(column);
                needProcessPK = true;
            }
        }
        if(needProcessPK){
            //删除旧的主键
            sql.append("DROP PRIMARY KEY,");
            //表原主键中要去掉删除的主键
            List<String> newPK = new ArrayList<>();
            for (String pk: pks){
                if(!deletePK.contains(pk)){
                    newPK.add(pk);
                }
            }
            // When every key column is removed, no ADD PRIMARY KEY is emitted and the table is
            // left with no key. Otherwise the fragment keeps its trailing comma so the DROP COLUMN
            // clauses can follow. Example: pks [id, code] and columns [code] give "DROP PRIMARY
            // KEY,ADD PRIMARY KEY (`id`),DROP COLUMN `code`;".
            String pkSql = newPK.isEmpty() ? "" : generatePK(newPK, true);
            sql.append(pkSql);
        }

        //删除字段了
        StringBuilder fields = new StringBuilder();
        for (String columnName: columnNames){
            fields.append(String.format("DROP COLUMN `%s`,", escapeIdentifier(columnName)));
        }
        sql.append(fields.substring(0, fields.length() - 1));
        return sql.append(";").toString();
    }

    /**
     * 把某些字段加入主键
     *
     * @param tableName 表名
     * @param columnNames 要设置为主键的字段列名
     * @param pks 原始的主键
     *
     * @return sql语句
     * */
    public static String setColumnIntoPrimaryKey(@NotNull String tableName, @NotNull List<String> columnNames, @NotNull List<String> pks) throws Exception {
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)));
        //删除旧的主键
        sql.append("DROP PRIMARY KEY,");
        // columnNames are appended to the caller's pks list in place, after the existing keys; no
        // duplicate check is made.
        pks.addAll(columnNames);
        String pkSql = generatePK(pks, true);
        // The fragment's trailing comma is replaced by the semicolon. Example: pks [id] and
        // columnNames [code] give "ALTER TABLE `t` DROP PRIMARY KEY,ADD PRIMARY KEY
        // (`id`,`code`);".
        sql.append(pkSql.substring(0, pkSql.length() - 1)).append(";");
        return sql.toString();
    }

    /**
     * 生成创建索引的sql语句
     * @param tableName 表名
     * @param indexEnum 索引类型
     * @param indexName 索引名
     * @param columnNames 索引字段
     *
     * @return sql语句
     * */
    public static String createIndex(@NotNull String tableName, @NotNull IndexEnum indexEnum, @Nullable String indexName, @NotNull List<String> columnNames) throws Exception {
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)));
        String indexSql = generateIndex(indexEnum, indexName, columnNames);
        // generateIndex ends with a comma, which is swapped for the semicolon.
        sql.append(indexSql.substring(0, indexSql.length() - 1)).append(";");
        return sql.toString();
    }

    /**
     * 生成删除索引的sql语句
     * @param tableName 表名
     * @param indexName 索引名
     *
     * @return sql语句
     * */
    public static String deleteIndex(@NotNull String tableName, @NotNull String indexName) throws Exception{
        return  new StringBuilder(String.format("ALTER TABLE `%s` ", escapeIdentifier(tableName)))
                .append(String.format("DROP INDEX `%s`;", escapeIdentifier(indexName))).toString();
    }

    /**
     * 生成删除索引的sql语句
     * @param tableName 表名
     * @param columnNames 索引字段
     *
     * @return sql语句
     * */
    public static String deleteIndex(@NotNull String tableName, @NotNull List<String> columnNames) throws Exception {
        // Uses the same underscore-joined name that generateIndex picks when no index name is
        // given, so columns [a, b] target the index `a_b`.
        return deleteIndex(tableName, getIndexName(columnNames));
    }

    /**
     * 字段的sql片段
     *
     * @param filed 字段
     *
     * @return sql片段
     * */
    static String generateFiledSql(Field filed){
        // Clauses are emitted in this order: name, type, NULL or NOT NULL, AUTO_INCREMENT,
        // DEFAULT, COMMENT, each followed by a space. The fragment ends with a comma for the
        // caller to strip or keep.
        StringBuilder sql = new StringBuilder();
        //字段名
        sql.append("`").append(escapeIdentifier(filed.getColumnName())).append("` ");
        //数据类型
        sql.append(generateDataType(filed));
        //是否可以为空
        if(filed.nullable()){
            sql.append("NULL ");
        }else{
            sql.append("NOT NULL ");
        }
        //自增
        if (filed.getAutoIncrement()){
            sql.append("AUTO_INCREMENT ");
        }
        //默认值
        sql.append(generateDefaultValue(filed));
        //注释
        String comment = filed.getComment();
        if (Objects.nonNull(comment)){
            sql.append(String.format("COMMENT '%s' ", escapeLiteral(comment)));
        }
        return sql.append(",").toString();
    }

    /**
     * 数据类型的sql片段
     *
     * @param filed 字段
     *
     * @return sql片段
     * */
    static String generateDataType(Field filed){
        DataTypeEnum dataType = filed.getDataType();
        String type = dataType.getType();
        String name = dataType.getName();
        //宽度
        Integer size = filed.getSize();
        // A null field size falls back to the data type's default size.
        if (Objects.isNull(size)){
            size = dataType.getDefaultSize();
        }
        //时间类型不带宽度
        if ("TIME".equals(type)){
            return name + " ";
        }else if("REAL".equals(type)){
            //real类型，小数点
            Integer scale = filed.getScale();
            //小数点
            if (Objects.isNull(scale)){
                scale = dataType.getDefaultScale();
            }

            return String.format("%s(%s,%s) ", name, size, scale);
        }else{
            return String.format("%s(%s) ", name, size);
        }
    }

    /**
     * 字段默认值的sql片段
     *
     * @param filed 字段
     *
     * @return sql片段
     * */
    static String generateDefaultValue(Field filed){
        String defaultValue = filed.getDefaultValue();
        // A null default yields an empty string. Otherwise the value is escaped and quoted, so
        // it's becomes DEFAULT 'it''s'. When the default is flagged as an expression it is
        // inserted unquoted and unescaped, as in DEFAULT CURRENT_TIMESTAMP.
        if (Objects.nonNull(defaultValue)){
            String expr = "DEFAULT '%s' ";
            String value = escapeLiteral(defaultValue);
            if (filed.getDefaultValueIsExpr()){
                expr = "DEFAULT %s ";
                value = defaultValue;
            }
            DataTypeEnum dataType = filed.getDataType();
            //BIT类型
            if (DataTypeEnum.BIT == dataType){
                expr = "DEFAULT b'%s' ";
                value = escapeLiteral(defaultValue);
            }
            return String.format(expr, value);
        }
        return "";
    }

    /**
     * 主键的sql片段
     *
     * @param primaryKeys 主键
     * @param isAdd 添加主键，还是创建主键
     *
     * @return sql片段
     * */
    static String generatePK(@NotNull List<String> primaryKeys, boolean isAdd){
        // isAdd selects the ADD form used inside ALTER TABLE. The last backtick and comma are
        // trimmed back to one backtick and ")," is appended. Example: [a, b] gives "PRIMARY KEY
        // (`a`,`b`),".
        String expr = "PRIMARY KEY (";
        if (isAdd){
            expr = "ADD PRIMARY KEY (";
        }
        StringBuilder sql = new StringBuilder(expr);
        for (String pk: primaryKeys){
            sql.append("`").append(escapeIdentifier(pk)).append("`,");
        }
        return sql.substring(0, sql.length() - 1) + "),";
    }

    /**
     * 索引的sql片段
     *
     * @param index 索引类型
     * @param indexName 索引名称
     * @param columnNames 索引字段
     *
     * @return sql片段
     * */
    static String generateIndex(@NotNull IndexEnum index, @Nullable String indexName, @NotNull List<String> columnNames){
        String expr = "ADD INDEX `%s` (";
        // Only UNIQUE_INDEX gets a unique index; any other IndexEnum value gives a plain index.
        if (IndexEnum.UNIQUE_INDEX == index){
            expr = "ADD UNIQUE INDEX `%s` (";
        }
        String idxName = indexName;
        // A null or whitespace-only name is replaced by the column names joined with underscores.
        if (null == idxName || idxName.trim().isEmpty()){
            idxName = getIndexName(columnNames);
        }
        StringBuilder sql = new StringBuilder(String.format(expr, escapeIdentifier(idxName)));
        for (String name: columnNames){
            sql.append("`").append(escapeIdentifier(name)).append("`,");
        }
        return sql.substring(0, sql.length() - 1) + "),";
    }

    /**
     * 获取索引名
     * @param columnNames 索引字段
     *
     * @return 索引名称
     * */
    static String getIndexName(@NotNull List<String> columnNames){
        // Joins the names with underscores and drops the trailing one, so [a, b] gives a_b. The
        // result is not escaped here because callers escape it. An empty list makes substring
        // throw.
        StringBuilder indexName = new StringBuilder();
        for (String column: columnNames){
            indexName.append(column).append("_");
        }
        return indexName.substring(0, indexName.length() - 1);
    }

    /**
     * 转义反引号内的标识符
     * */
    private static String escapeIdentifier(String name){
        // Doubling a backtick keeps it inside the quoted identifier, so a`b becomes a``b; a null
        // passes through, and String.format then prints it as null.
        return Objects.isNull(name) ? null : name.replace("`", "``");
    }

    /**
     * 转义单引号内的字符串常量
     * */
    private static String escapeLiteral(String value){
        // Example: a\b'c becomes a\\b''c, which stays a single string constant inside the
        // surrounding single quotes.
        return Objects.isNull(value) ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
