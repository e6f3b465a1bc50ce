/*
 * Rejects queries whose select fields, order-by clauses or condition items match an injection
 * pattern, throwing a RuntimeException on the first match. Only the DWQueryInfo overload of
 * doFilter acts; the SQL-text and data-row overloads do nothing. Select objects, order-by entries
 * and the condition are gathered into one list, and SqlInjectionVerification walks it, dispatching
 * each element by runtime type and recursing into nested queries and condition items until it
 * reaches strings tested by DWFieldRegexUtils.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryExists;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryOrderby;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.sql.DWFieldRegexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DWSQLInjectionCheckFilter implements IDWSQLFilter {
    public static String OPTION_CHECK_SQL_INJECTION_ENABLED = "checkSqlInjectionEnabled";

    /**
     * Default used when no options are passed, and the fallback when options are queried; false
     * until the setter is called.
     */
    private boolean isCheckSqlInjection;

    public void setCheckSqlInjection(boolean checkSqlInjection) {
        isCheckSqlInjection = checkSqlInjection;
    }

    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
        // only check query statement
        // do nothing
    }

    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
        // With checking off, nothing is even collected.
        if (!isEnabled(options)) {
            return;
        }

        // pack the object to be check
        List<Object> checkObjects = packageCheckObject(queryInfo);
        SqlInjectionVerification verification = new SqlInjectionVerification(checkObjects);
        verification.checkSqlInjection();
    }

    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
        // do nothing
    }

    /**
     * pack the object to be check
     */
    public List<Object> packageCheckObject(DWQueryInfo queryInfo) {
        // List order is select objects, then order-by entries, then the condition, so a match in
        // an earlier group is the one reported.
        List<Object> checkObjects = new ArrayList<>();

        // check select fields
        // only check the field by the name attribute
        List<Object> fields = queryInfo.getSelectObjects();
        if (Objects.nonNull(fields)) {
            // Elements may be strings, field objects or nested queries; verification decides per
            // element how to inspect it.
            checkObjects.addAll(fields);
        }

        // check order by
        // check the orderby clause by concatenating name and orderby
        List<DWQueryOrderby> orderByList = queryInfo.getOrderfields();
        if (Objects.nonNull(orderByList)) {
            checkObjects.addAll(orderByList);
        }

        // check the DWQueryCondition
        DWQueryCondition condition = queryInfo.getCondition();
        if (Objects.nonNull(condition)) {
            checkObjects.add(condition);
        }

        return checkObjects;
    }

    private boolean isEnabled(IDWSQLOptions options) {
        if (options == null) {
            return this.isCheckSqlInjection;
        }
        // Options are queried with this filter's default as the fallback value.
        return options.get(OPTION_CHECK_SQL_INJECTION_ENABLED, this.isCheckSqlInjection);
    }

    /**
     * 1. Query Field Name
     * 2. Order Fields Name
     * 3. Condition field name
     */
    public static class SqlInjectionVerification {

        /**
         * Mixed objects to scan, held by reference as passed in.
         */
        private List<Object> checkObj;


        public SqlInjectionVerification(List<Object> checkObj) {
            this.checkObj = checkObj;
        }

        /**
         * A null list is ignored; elements are checked in order and the first match ends the walk
         * with an exception.
         */
        private <T> void checkList(List<T> list) {
            if (Objects.nonNull(list)) {
                for (Object t : list) {
                    this.checkSqlInjection(t);
                }
            }
        }

        public void checkSqlInjection() {
            this.checkList(this.checkObj);
        }

        /**
         * Null and types outside these branches fall through without any check.
         */
        public void checkSqlInjection(Object obj) {
            if (obj instanceof String) {
                checkSqlInjection((String) obj);
            } else if (obj instanceof DWQueryInfo) {
                checkSqlInjection((DWQueryInfo) obj);
            } else if (obj instanceof DWQueryOrderby) {
                checkSqlInjection((DWQueryOrderby) obj);
            } else if (obj instanceof DWQueryCondition) {
                checkSqlInjection((DWQueryCondition) obj);
            } else if (obj instanceof DWQueryField) {
                checkSqlInjection((DWQueryField) obj);
            } else if (obj instanceof DWQueryExists) {
                // TODO find a way to check query exists whether has sql injection
            }
        }

        /**
         * primary method for check string type
         */
        private void checkSqlInjection(String sqlText) {
            // Null or empty text passes without calling the regex check.
            if (StringUtils.isEmpty(sqlText)) {
                return;
            }
            // check string
            if (DWFieldRegexUtils.isSQLInjection(sqlText)) {
                // The message embeds the rejected text so the offending clause can be identified.
                throw new RuntimeException(String.format("SQL Injection:[%s]", sqlText));
            }
        }

        private void checkSqlInjection(DWQueryInfo queryInfo) {
            // A nested query contributes only its select objects, not its order-by or condition.
            this.checkList(queryInfo.getSelectObjects());
        }

        private void checkSqlInjection(DWQueryOrderby dwQueryOrderby) {
            // Name and direction are checked as one string, e.g. "age" and "desc" give "age desc";
            // a null part becomes the text "null" through string concatenation.
            String orderByStr = dwQueryOrderby.getName() + " " + dwQueryOrderby.getOrderby();
            this.checkSqlInjection(orderByStr);
        }


        private void checkSqlInjection(DWQueryCondition queryCondition) {
            // Items are dispatched one by one, so nested conditions and field objects are recursed
            // into.
            this.checkList(queryCondition.getItems());
        }

        private void checkSqlInjection(DWQueryField queryField) {
            // Only the field name is tested.
            this.checkSqlInjection(queryField.getName());
        }



    }

}
