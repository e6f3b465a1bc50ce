/*
 * Turns the SQL statements recorded for one service call into log rows for the
 * dw_log_operation_sql table. Each entry of the service info's sqlMap is keyed by execution
 * sequence and becomes a DWLogOperationSqlCommandEntity that links back to the main service log id
 * and gets its own generated id. The context must be set before getData, since the map is read
 * from it.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.operation.model.DWLogOperationSqlCommandEntity;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DWLogOperationSqlVo extends DWLogAbstractOperationVo {

    /**
     * The given id is the parent service log's id, not a fresh one; it is written to each row's
     * serviceLogId.
     */
    public DWLogOperationSqlVo(String serviceOpLogId) {
        setOpMainLogId(serviceOpLogId);
        setTargetTableName("dw_log_operation_sql");
    }

    @Override
    public Object getData() {
        return this.filterData();
    }

    /**
     * Builds a new list on every call, and a null or empty sqlMap yields an empty list. Each value
     * must be a Map with optional tableName, statement, parameters and costTime entries, where
     * costTime is a Long. If anything throws, the exception is printed and the rows built so far
     * are returned.
     */
    public List<DWLogOperationSqlCommandEntity> filterData() {
        List<DWLogOperationSqlCommandEntity> listData = new ArrayList<DWLogOperationSqlCommandEntity>();
        try {

            DWLogOperationServiceInfoData serviceInfoData = this.getLogOperationContext().getServiceInfoData();
            Map<Integer, Object> sqlMap = serviceInfoData.getSqlMap();
            if (MapUtils.isNotEmpty(sqlMap)) {
                for (Integer key : sqlMap.keySet()) {
                    DWLogOperationSqlCommandEntity sqlCommandModel = new DWLogOperationSqlCommandEntity();
                    Map<String, Object> rowSqlMap = (Map<String, Object>) sqlMap.get(key);

                    sqlCommandModel.setServiceLogId(this.getOpMainLogId());
                    sqlCommandModel.setLogId(DWLogOperationDataHelper.generateLogId());

                    sqlCommandModel.setExecuteTableName((String) rowSqlMap.get("tableName"));
                    sqlCommandModel.setExecuteCommand((String) rowSqlMap.get("statement"));
                    sqlCommandModel.setExecuteParameter(getSqlParamters(rowSqlMap.get("parameters")));
                    // The map key is the statement's execution order within the call.
                    sqlCommandModel.setExecuteSeq(key);
                    sqlCommandModel.setTenantSid(serviceInfoData.getTenantSid());

                    if (rowSqlMap.containsKey("costTime")) {
                        sqlCommandModel.setSqlCostTime((Long) rowSqlMap.get("costTime"));
                    }

                    listData.add(sqlCommandModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * Renders a parameter list as text joined by ";;", writing NULL for null elements: [5, null,
     * "a"] gives "5;;NULL;;a". Anything that is not a List, including null, gives an empty string.
     */
    private String getSqlParamters(Object paramsObj) {
        List<String> parametersData = new ArrayList<String>();
        if (paramsObj != null && paramsObj instanceof List) {
            Iterator paraIt = ((List) paramsObj).iterator();
            while (paraIt.hasNext()) {
                String paraValue = "NULL";
                Object paramTemp = paraIt.next();
                if (paramTemp != null) {
                    paraValue = paramTemp.toString();
                }
                parametersData.add(paraValue);
            }
        }
        return StringUtils.join(parametersData.toArray(), ";;");
    }

    private String getRunnableSqlStatement(Map<String, Object> rowSqlMap) {
        String sqlStatement = (String) rowSqlMap.get("statement");
        Object paramsObj = rowSqlMap.get("parameters");
        if (StringUtils.isNotEmpty(sqlStatement) && paramsObj != null) {
            List params = (List) paramsObj;
            for (Object value : params) {
                if (value instanceof String) {
                    sqlStatement = sqlStatement.replaceFirst("\\?", "'" + value.toString() + "'");
                } else {
                    sqlStatement = sqlStatement.replaceFirst("\\?", value.toString());
                }
            }
            return sqlStatement;
        }
        return sqlStatement;
    }
}
