/*
 * Turns a column name and a list of values into one parameterized SQL condition. Exact values are
 * matched with = or IN, and each value ending in % is matched by its own LIKE clause, with all
 * clauses joined by OR.
 */
package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.dao.DWSqlInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DaoUtils {

    /**
     * 當List大小大於1，輸出SQL可能為 OR 或IN格式
     * 1. 該資料包,如果數量大於1，包含萬用字元，輸出SQL可能為 OR 或IN的混合資料格式; 且多個萬用字元，會以or做處理
     * Ex: (fieldName IN (.....) OR fieldName like 'test%' OR fieldName like 'vm%')
     * @param columnName
     * @param values
     * @return
     */
    public static DWSqlInfo createFieldCondition(String columnName, List<Object> values) {
        // Only String values ending in % go to LIKE; every other object, including non-String
        // values, is bound as an exact match.
        List<String> likeValueList = new ArrayList<>();
        List<Object> generalValueList = new ArrayList<>();

        for (Object v : values) {
            if (v instanceof String && ((String) v).endsWith("%")) {
                likeValueList.add((String) v);
            } else {
                generalValueList.add(v);
            }
        }

        List<DWSqlInfo> sqlInfos = new ArrayList<>();
        if (generalValueList.size() > 0) {
            String sql = columnName;
            // Checks the size of all values, not just the exact ones, so a single exact value next
            // to a LIKE value still gets IN (?). Example: the single value x on column name gives
            // name = ?.
            if (values.size() == 1) {
                sql += " = ?";
            } else {
                sql += " IN (";
                sql += String.join(", ", Collections.nCopies(generalValueList.size(), "?"));
                sql += ")";
            }

            sqlInfos.add(new DWSqlInfo(sql, generalValueList));
        }

        for (String likeValue : likeValueList) {
            // Each pattern gets its own clause and parameter; columnName goes into the SQL text as
            // given, and only the values are bound.
            String sql = String.format("%s like ?", columnName);
            sqlInfos.add(new DWSqlInfo(sql, Collections.singletonList(likeValue)));
        }

        List<Object> parameterList = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder();
        for (int i = 0; i < sqlInfos.size(); i++) {
            DWSqlInfo sqlInfo = sqlInfos.get(i);

            if (i != 0) {
                sqlBuilder.append(" OR ");
            }

            sqlBuilder.append(sqlInfos.get(i).getSql());
            parameterList.addAll(sqlInfo.getParametersAsList());
        }

        String finalSql;
        // Parentheses are added only when OR joins several clauses, so the OR stays grouped when
        // the condition is ANDed with others. Example: a, b, vm% gives (name IN (?, ?) OR name
        // like ?) with parameters a, b, vm%; an empty list gives empty SQL and no parameters.
        if (sqlInfos.size() > 1) {
            finalSql = String.format("(%s)", sqlBuilder.toString());
        } else {
            finalSql = sqlBuilder.toString();
        }

        DWSqlInfo sqlInfo = new DWSqlInfo(finalSql, parameterList);

        return sqlInfo;
    }
}
