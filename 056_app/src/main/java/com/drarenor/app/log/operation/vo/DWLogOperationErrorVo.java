/*
 * Builds one row for the "dw_log_operation_error" table from a failed intercepted call. The
 * constructor keeps the invocation, elapsed time and throwable, and generates a fresh log id.
 * getData then combines the invoked method, its DWLogOperation annotation and the per-call context
 * from DWLogOperationWorker.getContext() into a column-name map. The row is rebuilt on each
 * getData call, so the context must still hold this call's data at that time.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.log.operation.annotation.DWLogOperation;
import com.drarenor.app.log.operation.concurrent.DWLogOperationWorker;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DWLogOperationErrorVo extends DWLogAbstractOperationVo{

    private MethodInvocation invocation;
    private long timeConsume;
    private Throwable throwable;
    /**
     * Separate from the helper's limit; here it only cuts the stack trace text.
     */
    private static int stringMaxLength = 1000;

    public  DWLogOperationErrorVo(MethodInvocation invocation, long timeConsume,Throwable throwable) {
        this.invocation = invocation;
        this.timeConsume = timeConsume;
        this.throwable = throwable;
        this.setOpMainLogId(DWLogOperationDataHelper.generateLogId());
        this.setTargetTableName("dw_log_operation_error");
    }

    @Override
    public Object getData() {

        return filterData(invocation,timeConsume, throwable);
    }

    /**
     * Puts entries in a fixed order inside one try block. If a step throws, for example when the
     * method lacks DWLogOperation and desc() fails, the stack trace is printed and the map comes
     * back holding only the entries put before that step.
     */
    public Object filterData(MethodInvocation invocation, long timeConsume, Object throwable){

        DWLogOperation dwLogOperationAnnotation = null;
        Method method = null;
        Map<String,Object> rowErrorDataMap = new HashMap<String,Object>();

        try{
            method = invocation.getMethod();
            dwLogOperationAnnotation = method.getAnnotation(DWLogOperation.class);

            DWLogOperationContext operationContext = DWLogOperationWorker.getContext();

            String log_id = this.getOpMainLogId();
            rowErrorDataMap.put("log_id",log_id);
            rowErrorDataMap.put("traceid",operationContext.getTraceId());
            rowErrorDataMap.put("operate_desc",dwLogOperationAnnotation.desc());
            rowErrorDataMap.put("module", operationContext.getModuleName());
            rowErrorDataMap.put("client_ip", operationContext.getClientIp());
            rowErrorDataMap.put("url", operationContext.getServiceUrl());

            rowErrorDataMap.put("input_value",DWLogOperationDataHelper.getParameterData(invocation.getArguments()));
            rowErrorDataMap.put("time_consume",String.valueOf(timeConsume));
            rowErrorDataMap.put("method",method.getName());
            // The throwable parameter is typed Object, so it is cast back before formatting.
            rowErrorDataMap.put("error_message",getErrorValueReadableData((Throwable)throwable));
            rowErrorDataMap.put("prog_impl",method.getDeclaringClass().getName() + "." +  method.getName());
            rowErrorDataMap.put("$state","C");
            rowErrorDataMap.put("create_name",operationContext.getCreateUserName());

            // operate_type and menu are copied only when the context's operate-log map exists and
            // holds those keys.
            Map operateLogMap = operationContext.getOperateLog();
            if(operateLogMap != null) {
                if (operateLogMap.containsKey("operateType")) {
                    rowErrorDataMap.put("operate_type", operateLogMap.get("operateType"));
                }
                if (operateLogMap.containsKey("operateMenu")) {
                    rowErrorDataMap.put("menu", operateLogMap.get("operateMenu"));
                }
            }



            // error_type is "2" for a DWBusinessException and "1" for any other throwable or for
            // null. It is put last, so any earlier failure leaves it out.
            if(throwable != null && throwable instanceof  DWBusinessException){
                rowErrorDataMap.put("error_type","2");
            } else {
                rowErrorDataMap.put("error_type","1");
            }
        } catch (Exception e){
            e.printStackTrace();
        }



        return rowErrorDataMap;
    }


    public static Object getErrorValueReadableData(Throwable result) {

        if (result == null) {
            return result;
        }

        // Full stack trace text, cut to stringMaxLength characters with a trailing "..." when
        // longer; a null throwable yields null.
        String returnValue = StringUtils.abbreviate(ExceptionUtils.getStackTrace(result), stringMaxLength);
        return returnValue;
    }
}
