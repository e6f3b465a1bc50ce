/*
 * Turns the SQL statements recorded for one operation into rows for the "dw_log_operation_sql"
 * table. The constructor takes the id of the owning operation record and stores it as
 * operation_log_id. getData reads the "sqlMap" entry of the context's operate log, whose values
 * are maps with "statement" and "parameters", and emits one row per entry with a fresh log_id.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.concurrent.DWLogOperationWorker;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DWLogOperationSqlVo extends DWLogAbstractOperationVo {

    public DWLogOperationSqlVo(String serviceOpLogId) {
        this.setOpMainLogId(serviceOpLogId);
        this.setTargetTableName("dw_log_operation_sql");
    }

    @Override
    public Object getData() {
        return filterData();
    }

    public List<Map<String, Object>> filterData(){

        List<Map<String,Object>> listData = new ArrayList<Map<String,Object>> ();

        try{

            // Columns common to every SQL row, copied into each row before its own values are
            // added.
            Map<String,Object> dwLogEventBasicMap = new HashMap<String,Object>();
            dwLogEventBasicMap.put("operation_log_id",getOpMainLogId());
            dwLogEventBasicMap.put("$state","C");
            dwLogEventBasicMap.put("log_type",1);
            Map<Integer,Object> sqlMap = (Map<Integer,Object>)DWLogOperationWorker.getContext().getOperateLog().get("sqlMap");
            // A missing or empty sqlMap gives an empty list. If the context or its operate log is
            // null, the exception is caught and the list is empty too.
            if(sqlMap != null && sqlMap.size() >0) {
                for (Integer key : sqlMap.keySet()) {
                    String sqlLogId = DWLogOperationDataHelper.generateLogId();
                    Map<String, Object> dwLogEventMap = new HashMap<String, Object>();
                    Map<String,Object> rowSqlMap = (Map<String,Object>)sqlMap.get(key);

                    dwLogEventMap.putAll(dwLogEventBasicMap);
                    dwLogEventMap.put("log_id", sqlLogId);
                    dwLogEventMap.put("cmd_statement",rowSqlMap.get("statement"));
                    dwLogEventMap.put("cmd_parameters",getSqlParamters(rowSqlMap.get("parameters")));
                    // The map key is kept as cmd_seq, so each row records its sequence even though
                    // keySet iteration order depends on the map implementation.
                    dwLogEventMap.put("cmd_seq",key);

                    listData.add(dwLogEventMap);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * Joins each parameter's toString() with ";;". A null list or null element throws; filterData
     * catches it and returns the rows built before that statement.
     */
    private String getSqlParamters(Object paramsObj) {
        List<String> parametersData = new ArrayList<String>();

        for (Object p : (List<Object>)paramsObj) {
            StringBuilder rowTemp = new StringBuilder();
            rowTemp.append(p.toString());
            parametersData.add(rowTemp.toString());
        }

        return StringUtils.join(parametersData.toArray(), ";;");
    }

    /**
     * Substitutes parameters for "?" placeholders left to right, wrapping String values in single
     * quotes. For example "a=? and b=?" with ["x", 5] gives "a='x' and b=5". An empty statement or
     * null parameters returns the statement unchanged.
     */
    private String getRunnableSqlStatement(Map<String,Object> rowSqlMap) {
        String sqlStatement = (String)rowSqlMap.get("statement");
        Object paramsObj = rowSqlMap.get("parameters");

        if(StringUtils.isNotEmpty(sqlStatement) && paramsObj !=null ){
            List params = (List) paramsObj;

            for (Object value : params) {

                if (value instanceof String) {
                    sqlStatement = sqlStatement.replaceFirst("\\?", "'" + value.toString() + "'");
                } else {
                    sqlStatement = sqlStatement.replaceFirst("\\?", value.toString());
                }
            }
            return sqlStatement;
        } else {
            return sqlStatement;
        }
    }
}
