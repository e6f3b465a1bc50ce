/*
 * Builds the success-path log row for an intercepted method call, aimed at the dw_log_operation
 * table. The invocation and its return value are captured at construction, and getData turns them
 * into a new DWLogOperationBasicEntity on each call, together with the shared context. Request
 * details, service info and annotation fields all come from the context, so it must be set
 * beforehand.
 */
package com.drarenor.app.log.operation.vo;

import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationBasicEntity;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

public class DWLogOperationBasicVo extends DWLogAbstractOperationVo {

    private MethodInvocation invocation;

    private long timeConsume;

    private Object invocationReturnValue;

    public DWLogOperationBasicVo(MethodInvocation invocation, long timeConsume, Object invocationReturnValue) {
        // Used when no main log id is supplied; a fresh id is generated so the row stands on its
        // own.
        this(DWLogOperationDataHelper.generateLogId(), invocation, timeConsume, invocationReturnValue);
    }

    public DWLogOperationBasicVo(String opMainLogId, MethodInvocation invocation, long timeConsume, Object invocationReturnValue) {
        this.invocation = invocation;
        this.timeConsume = timeConsume;
        this.invocationReturnValue = invocationReturnValue;
        // The value set on the next line replaces this one, so the final main id is the
        // opMainLogId argument.
        setOpMainLogId(DWLogOperationDataHelper.generateLogId());
        setOpMainLogId(opMainLogId);
        setTargetTableName("dw_log_operation");
    }

    @Override
    public Object getData() {
        return this.filterData(invocation, invocationReturnValue);
    }

    /**
     * Copies request data from the context, then service info and the serviceProfile entries into
     * a new entity. The profile entries are cast to String, so each must be a String or absent. If
     * any step throws, for example when the context or service info is null, the exception is
     * printed and the entity comes back with only the fields set before the failure.
     */
    public Object filterData(MethodInvocation invocation, Object result) {
        DWLogOperationBasicEntity basicModel = new DWLogOperationBasicEntity();
        try {
            Method method = invocation.getMethod();
            DWLogOperationContext logOperationContext = this.getLogOperationContext();

            basicModel.setLogId(this.getOpMainLogId());
            basicModel.setClientIp(logOperationContext.getClientIp());
            basicModel.setUrl(logOperationContext.getServiceUrl());
            basicModel.setInputValue(logOperationContext.getInputValue());
            basicModel.setReturnValue(DWLogOperationDataHelper.getReturnValueReadableData(result));

            basicModel.setMethod(method.getName());
            basicModel.setTimeConsume(logOperationContext.getTimeConsume());


            DWLogOperationServiceInfoData serviceInfoData = logOperationContext.getServiceInfoData();

            basicModel.setTraceId(serviceInfoData.getTraceId());
            basicModel.setModule(serviceInfoData.getModuleName());
            basicModel.setCreateName(serviceInfoData.getCreateUserName());
            basicModel.setTenantSid(serviceInfoData.getTenantSid());

            basicModel.setRemark(serviceInfoData.getRemark());

            basicModel.setAppId((String) serviceInfoData.getServiceProfile().get("appId"));
            basicModel.setTenantId((String) serviceInfoData.getServiceProfile().get("tenantId"));
            basicModel.setUserId((String) serviceInfoData.getServiceProfile().get("userId"));
            basicModel.setHeader((String) serviceInfoData.getServiceProfile().get("header"));

            DWLogOperationAnnotationField annoField = logOperationContext.getOperateLog();
            // Annotation fields are optional; without them the description, type, menu and status
            // stay unset.
            if (annoField != null) {
                basicModel.setOperateDesc(annoField.getOperateDesc());
                basicModel.setOperateType(annoField.getOperateType());
                basicModel.setMenu(annoField.getOperateMenu());
                basicModel.setStatus(annoField.getOperateStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return basicModel;
    }
}
