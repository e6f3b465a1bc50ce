/*
 * Builds the failure-path log row for an intercepted call that threw, aimed at the
 * dw_log_operation_error table. The invocation and throwable are captured at construction and
 * turned into a DWLogOperationErrorEntity by getData, which takes request details and service info
 * from the shared context, so the context must already be set. The stack trace is stored
 * abbreviated, and the error type separates unchecked runtime exceptions from everything else.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationErrorEntity;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DWLogOperationErrorVo extends DWLogAbstractOperationVo {

    private MethodInvocation invocation;

    private long timeConsume;

    private Throwable throwable;

    /**
     * Upper bound, in characters, for the stored stack trace text; it is shared by all instances.
     */
    private static int stringMaxLength = 1000;

    public DWLogOperationErrorVo(MethodInvocation invocation, long timeConsume, Throwable throwable) {
        this(DWLogOperationDataHelper.generateLogId(), invocation, timeConsume, throwable);
    }

    public DWLogOperationErrorVo(String opMainLogId, MethodInvocation invocation, long timeConsume, Throwable throwable) {
        this.invocation = invocation;
        this.timeConsume = timeConsume;
        this.throwable = throwable;
        // Replaced at once by the argument on the next line, so the stored main id is opMainLogId.
        setOpMainLogId(DWLogOperationDataHelper.generateLogId());
        setOpMainLogId(opMainLogId);
        setTargetTableName("dw_log_operation_error");
    }

    @Override
    public Object getData() {
        return this.filterData(invocation, throwable);
    }

    /**
     * Works like the basic row but records the method's full location and the error text instead
     * of a return value. The throwable parameter is cast to Throwable, so any other type fails and
     * is caught. Any exception is printed, and the partly filled entity is returned.
     */
    public Object filterData(MethodInvocation invocation, Object throwable) {
        DWLogOperationErrorEntity rowErrorModel = new DWLogOperationErrorEntity();
        try {
            Method method = invocation.getMethod();
            DWLogOperationContext logOperationContext = this.getLogOperationContext();

            String log_id = this.getOpMainLogId();
            rowErrorModel.setLogId(log_id);
            rowErrorModel.setClientIp(logOperationContext.getClientIp());

            rowErrorModel.setUrl(logOperationContext.getServiceUrl());
            rowErrorModel.setInputValue(logOperationContext.getInputValue());
            rowErrorModel.setTimeConsume(logOperationContext.getTimeConsume());
            rowErrorModel.setErrorMessage(getErrorValueReadableData((Throwable) throwable));

            // Program location as the declaring class name plus the method name, e.g.
            // com.example.OrderService.save.
            rowErrorModel.setProgImpl(method.getDeclaringClass().getName() + "." + method.getName());

            DWLogOperationServiceInfoData serviceInfoData = logOperationContext.getServiceInfoData();

            rowErrorModel.setTraceId(serviceInfoData.getTraceId());
            rowErrorModel.setModule(serviceInfoData.getModuleName());
            rowErrorModel.setCreateName(serviceInfoData.getCreateUserName());
            rowErrorModel.setTenantSid(serviceInfoData.getTenantSid());
            rowErrorModel.setAppId((String) serviceInfoData.getServiceProfile().get("appId"));
            rowErrorModel.setTenantId((String) serviceInfoData.getServiceProfile().get("tenantId"));
            rowErrorModel.setUserId((String) serviceInfoData.getServiceProfile().get("userId"));


            rowErrorModel.setHeader((String) serviceInfoData.getServiceProfile().get("header"));

            DWLogOperationAnnotationField annoField = logOperationContext.getOperateLog();
            if (annoField != null) {
                rowErrorModel.setOperateDesc(annoField.getOperateDesc());

                rowErrorModel.setOperateType(annoField.getOperateType());

                rowErrorModel.setMenu(annoField.getOperateMenu());
            }

            // An IllegalStateException gives "2"; a checked IOException, an Error or a null
            // throwable gives "1".
            if (throwable != null && throwable instanceof RuntimeException) {
                rowErrorModel.setErrorType("2");
            } else {
                rowErrorModel.setErrorType("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowErrorModel;
    }
    
	/**
	 * 取得錯誤訊息.
	 */
	public static String getErrorValueReadableData(Throwable result) {
		// Null gives an empty string. Otherwise the full stack trace is abbreviated to
		// stringMaxLength: a 1500-character trace becomes its first 997 characters followed by
		// "...", and one of 1000 characters or fewer is kept whole.
		if(result == null) {
			return "";
		}
		String returnValue = StringUtils.abbreviate(ExceptionUtils.getStackTrace(result), stringMaxLength);
		return returnValue;
	}
}
