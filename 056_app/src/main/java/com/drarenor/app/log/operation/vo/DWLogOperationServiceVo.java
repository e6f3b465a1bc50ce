/*
 * Builds one row for the "dw_log_operation" table from a completed intercepted call. The
 * constructor stores the invocation, elapsed time and return value, and generates a log id of its
 * own. getData maps the method, its DWLogOperation annotation and the context from
 * DWLogOperationWorker.getContext() to column names. The map is rebuilt on every getData call, so
 * the context must still describe this call when it runs.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.annotation.DWLogOperation;
import com.drarenor.app.log.operation.concurrent.DWLogOperationWorker;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;

public class DWLogOperationServiceVo extends DWLogAbstractOperationVo {

    private MethodInvocation invocation;
    private long timeConsume;
    private Object invocationReturnValue;

    public DWLogOperationServiceVo(MethodInvocation invocation, long timeConsume, Object invocationReturnValue) {
        this.invocation = invocation;
        this.timeConsume = timeConsume;
        this.invocationReturnValue = invocationReturnValue;
        this.setOpMainLogId(DWLogOperationDataHelper.generateLogId());
        this.setTargetTableName("dw_log_operation");
    }

    @Override
    public Object getData() {

        return filterData(invocation, timeConsume, invocationReturnValue);
    }

    /**
     * Uses the same fixed put order as the error record, plus return_value and status. A failing
     * step prints its stack trace and returns the entries put so far. A missing context leaves
     * only log_id, and a missing annotation leaves log_id and traceid.
     */
    public Object filterData(MethodInvocation invocation, long timeConsume, Object result){

        Method method = null;
        DWLogOperation dwLogOperationAnnotation = null;
        Map<String,Object> rowDataMap = new HashMap<String,Object>();

        try{
            method = invocation.getMethod();
            dwLogOperationAnnotation = method.getAnnotation(DWLogOperation.class);

            DWLogOperationContext operationContext = DWLogOperationWorker.getContext();

            rowDataMap.put("log_id",this.getOpMainLogId());
            rowDataMap.put("traceid",operationContext.getTraceId());
            rowDataMap.put("operate_desc",dwLogOperationAnnotation.desc());
            rowDataMap.put("module", operationContext.getModuleName());
            rowDataMap.put("client_ip", operationContext.getClientIp());
            rowDataMap.put("url", operationContext.getServiceUrl());
            rowDataMap.put("input_value",DWLogOperationDataHelper.getParameterData(invocation.getArguments()));
            // The return value becomes Gson JSON cut to 1000 characters, or null when the call
            // returned null. A serialization error lands in the catch below and drops every later
            // column.
            rowDataMap.put("return_value",DWLogOperationDataHelper.getReturnValueReadableData(result));
            rowDataMap.put("time_consume",String.valueOf(timeConsume));
            rowDataMap.put("method",method.getName());
            rowDataMap.put("$state","C");
            rowDataMap.put("create_name",operationContext.getCreateUserName());

            // operate_type, menu and status are copied only when the context's operate-log map
            // exists and holds the matching key.
            Map operateLogMap = operationContext.getOperateLog();
            if(operateLogMap != null) {
                if (operateLogMap.containsKey("operateType")) {
                    rowDataMap.put("operate_type", operateLogMap.get("operateType"));
                }
                if (operateLogMap.containsKey("operateMenu")) {
                    rowDataMap.put("menu", operateLogMap.get("operateMenu"));
                }
                if (operateLogMap.containsKey("operateStatus")) {
                    rowDataMap.put("status", operateLogMap.get("operateStatus"));
                }
            }


        }catch(Exception e){
            e.printStackTrace();
        }


        return rowDataMap;
    }
}
