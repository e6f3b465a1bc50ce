/*
 * Wraps each intercepted service method call to write input, result and exception lines to the
 * application log and, when operation logging is enabled, to fill the thread's operation-log
 * context. invoke first decides from annotations whether file logging applies and writes the input
 * line. It then copies tenant, user, header, app ID, trace ID and module data from the service
 * context into the operation-log service info before the call proceeds. After a successful call it
 * writes the result line and merges the non-null entries of the service context's operate-log map
 * back into that service info; on failure it logs the exception and rethrows. Input and result
 * lines carry the same timestamp and thread ID, so they can be paired.
 */
package com.drarenor.app.container;

import com.drarenor.app.log.operation.annotation.DWIgnoreFileLog;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class ServicePublicMethodLogInterceptor implements MethodInterceptor {

    /**
     * Whether a failed call is logged at error level; both flags are set from Spring properties
     * through the setters below and keep these defaults if no setter runs.
     */
    private boolean logErrorEnabled = true;
    /**
     * When true, filterInputVal renders arguments and results as JSON through Gson instead of
     * toString.
     */
    private boolean logResultJsonEnabled = false;

    @Value("${dap.service.log-error-enabled:true}")
    public void setLogErrorEnabled(boolean enabled) {
        logErrorEnabled = enabled;
    }

    @Value("${dap.service.log-result-json-enabled:false}")
    public void setLogResultJsonEnabled(boolean enabled) {
        logResultJsonEnabled = enabled;
    }

    private static Log log = LogFactory.getLog(ServicePublicMethodLogInterceptor.class);

    /**
     * Shared Gson used only to serialize the request header map into the service profile.
     */
    private static final Gson GSON = new Gson();

    /**
     * Optional bean; when it is absent or disabled, beforeMethodInvoke_UpdateServiceContext does
     * no operation-log work and returns false.
     */
    @Autowired(required = false)
    @Qualifier("dw-log-operation-configuration-properties")
    private DWLogOperationProperties operateLogProperties;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object result = null;

        boolean fileLogFlag = this.getFileLogFlag(invocation);
        // With file logging off this value is never read, because only logResult uses it.
        long invokeTimestamp = System.currentTimeMillis();

        if (fileLogFlag) {
            // Replaced by the timestamp printed in the input line, so the result line carries the
            // same value, e.g. invoke[1000] pairs with result[1000].
            invokeTimestamp = this.log(invocation);
        }

        // A call that finds no operation-log context on its thread starts one and removes it at its end,
        // so a later call on a reused thread starts as on a fresh one.
        boolean startsLogOperationContext = DWLogOperationContext.getCurrentLogContextOfThread().get() == null;
        // Runs before proceed so the called method already sees the filled context and operate-log
        // flags; its result gates the write-back after a successful call.
        boolean isLogOperationEnabled = this.beforeMethodInvoke_UpdateServiceContext();

        //stopWatch.getTime() 获取当前方法执行的时间
        StopWatch stopWatch = StopWatch.createStarted();

        try {
            result = invocation.proceed();
            if (fileLogFlag) {
                // A failure while formatting the result, such as a StackOverflowError from a deep
                // or cyclic object graph in Gson or toString, is only warned about, so it does not
                // replace the method's return value.
                try {
                    this.logResult(invokeTimestamp, result);
                } catch (Exception | StackOverflowError logError) {
                    log.warn("[ServicePublicMethodLogInterceptor] result could not be written to the log", logError);
                }
            }

            if(!stopWatch.isStopped()) {
                stopWatch.stop();
            }

            // 只有符合条件才回写
            if(isLogOperationEnabled) {
                this.afterMethodInvoke_UpdateLogOperationServiceProfile();
            }
            return result;
        } catch (Throwable e) {
            // StopWatch.stop on a watch that is already stopped throws IllegalStateException,
            // which would replace e; this matters when the failure comes after the success path
            // stopped the watch.
            if(!stopWatch.isStopped()) {
                stopWatch.stop();
            }
            if (fileLogFlag && this.logErrorEnabled) {
                // The bracket of the exception line holds the call's elapsed milliseconds from the
                // stop watch, e.g. exception[35].
                this.logException(stopWatch.getTime(), e);
            }
            // Rethrown unchanged so callers see the original failure; the finally block still
            // clears a context this call started.
            throw e;
        } finally {
            if (startsLogOperationContext) {
                DWLogOperationContext.getCurrentLogContextOfThread().remove();
            }
        }
    }

    /**
     * Writes the input line and returns the timestamp in it, in the form
     * io>invoke[timestamp]{threadId}>name(paramNames) input: (args), e.g.
     * io>invoke[1000]{12}>save(order,flag) input: (A, null).
     */
    private long log(MethodInvocation invocation) {
        String stringInfo = (invocation == null) ? "unknown" : invocation.toString();
        // 从 invocation 描述中取出方法名（去掉参数列表）
        String methodInfo;
        // The invocation's toString is split on spaces, and the fourth token is taken only when
        // there are more than four tokens; otherwise the reflected method name is used.
        String[] parts = stringInfo.split(" ");
        methodInfo = parts.length > 4 ? parts[3] : invocation.getMethod().getName();
        // Cuts any parameter type list off the token so that parameter names can be appended in
        // its place.
        int idx = methodInfo.indexOf("(");
        if(idx != -1) {
            methodInfo = methodInfo.substring(0,idx);
        }
        // 拼上方法参数名
        Parameter[] parameters = invocation.getMethod().getParameters();
        List fullParamNames = new ArrayList();
        for (int i = 0; i < parameters.length; i++){
            fullParamNames.add(parameters[i].getName());
        }
        methodInfo += "(" + StringUtils.join(fullParamNames.toArray(),",") + ")";

        StringBuilder message = new StringBuilder();
        long timestamp = System.currentTimeMillis();
        long threadId = Thread.currentThread().getId();
        message.append("io>").append("invoke[").append(timestamp).append("]").append("{").append(threadId).append("}").append(">").append(methodInfo);
        message.append(" input: (");

        Object[] arguments = invocation.getArguments();
        // A null argument array is printed as the word null.
        if (arguments == null) {
            message.append(arguments);
        } else {
            for (int i = 0; i < arguments.length; i++) {
                if (i != 0) {
                    message.append(", ");
                }

                if (arguments[i] == null) {
                    message.append("null");
                } else {
                    message.append(this.filterInputVal(arguments[i]));
                }
            }
        }

        message.append(")");

        log.info(message.toString());
        return timestamp;
    }

    /**
     * Writes io>result[timestamp]{threadId}>value, reusing the invoke timestamp so result and
     * input lines can be matched per thread.
     */
    private void logResult(long invokeTimestamp, Object result) throws Exception {
        StringBuffer message = new StringBuffer();
        long threadId = Thread.currentThread().getId();
        message.append("io>").append("result[").append(invokeTimestamp).append("]").append("{").append(threadId).append("}");
        message.append(">");
        if (!Objects.isNull(result)) {
            message.append(this.filterInputVal(result));
        } else {
            message.append("null");
        }
        log.info(message.toString());
    }

    /**
     * Logs at error level with the Throwable passed along, so the stack trace follows the line.
     */
    private void logException(long invokeTimestamp, Throwable e) throws Exception {
        StringBuffer message = new StringBuffer();
        long threadId = Thread.currentThread().getId();
        message.append("io>").append("exception[").append(invokeTimestamp).append("]").append("{").append(threadId).append("}");
        message.append(">");
        log.error(message.toString(), e);
    }

    /**
     * Fills the thread's operation-log service info from the service context and returns true only
     * when the properties bean exists and is enabled; otherwise it touches no context and returns
     * false.
     */
    private boolean beforeMethodInvoke_UpdateServiceContext(){
        boolean isLogOperationEnabled = false;
        // 只有开启操作日志才蒐集
        // 不开启，不会存入 serviceContext profile 里，不会有消耗

        if(operateLogProperties!=null && operateLogProperties.isEnabled()){
            //操作日志START
            DWLogOperationContext logOperationContext = DWLogOperationContext.getContext();
            DWLogOperationServiceInfoData serviceInfoData = logOperationContext.getServiceInfoData();

            DWServiceContext serviceContext = DWServiceContext.getContext();
            Map<String, Object> profile = serviceContext.getProfile();
            //check nullPointError
            if(profile == null){
                if(log.isDebugEnabled()) {
                    log.debug("[ServicePublicMethodLogInterceptor] profile of context is null");
                }
            }else{
                // The tenant SID is cast to Long and the user name to String, so a profile value
                // of another type throws ClassCastException before the call proceeds.
                serviceInfoData.setTenantSid((Long) profile.get(DWTenantUtils.getIAMTenantSidKey()));
                serviceInfoData.setCreateUserName((String) profile.get("userName"));
                //添加userId
                if(profile.get("userId") != null){
                    serviceInfoData.getServiceProfile().put("userId", profile.get("userId"));
                }

                //添加租戶ID
                if(profile.get("tenantId") != null){
                    serviceInfoData.getServiceProfile().put("tenantId", profile.get("tenantId"));
                }
            }

            Map<String, Object> requestHeader = serviceContext.getRequestHeader();
            if(requestHeader!=null){
                // The whole request header map is stored as one JSON string under the header key.
                serviceInfoData.getServiceProfile().put("header", GSON.toJson(requestHeader));
            }

            // 每个应用服务添加应用ID
            serviceInfoData.getServiceProfile().put("appId", SpringContextUtils.getEnvironment().getProperty("appId", ""));

            //传入traceId
            serviceInfoData.setTraceId(serviceContext.getTraceId());
            
            // A module name set by an earlier, outer call on the thread is kept; only an empty one
            // is filled from the service group name.
            String currentModuleName = serviceInfoData.getModuleName();
            //尚未设置模块名称时，默认取组名
            if(StringUtils.isEmpty(currentModuleName)) {
                String moduleName = serviceContext.getGroupName();
                serviceInfoData.setModuleName(moduleName);
            }else {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("[ServicePublicMethodLogInterceptor] serviceInfoData doesn't setModuleName(current:%s)",currentModuleName));
                }
            }
            
            // The main log ID is generated once per context, so nested intercepted calls sharing
            // the thread's context share it too.
            if (serviceInfoData.getOpMainLogId() == null) {
                serviceInfoData.setOpMainLogId(DWLogOperationDataHelper.generateLogId());
            }
            // Publishes the merged basic, SQL and error flags into the service context's
            // operate-log map, where the write-back after the call reads them again.
            Map<String, Object> logRecord = ServicePublicMethodLogInterceptor.generateLogEnabledData();
            DWServiceContext.getContext().getOperateLog().putAll(logRecord);
            isLogOperationEnabled = true;
        }

        return isLogOperationEnabled;
    }

    /**
     * Copies the operate-log map into the service profile after a successful call; with no context
     * it only writes a debug line.
     */
    private void afterMethodInvoke_UpdateLogOperationServiceProfile() {
        DWLogOperationContext logOperationContext = DWLogOperationContext.getContext();
        if(logOperationContext != null) {
            Map<String, Object> operateLogMap = DWServiceContext.getContext().getOperateLog();
            // Filtering the values view removes entries with null values from the live map itself,
            // so null values are not copied into the profile.
            CollectionUtils.filter(operateLogMap.values(), PredicateUtils.notNullPredicate());
            logOperationContext.getServiceInfoData().getServiceProfile().putAll(operateLogMap);

            // The cast is unchecked, so a sqlMap with other key types fails only where its keys
            // are later read as Integer.
            if(MapUtils.isNotEmpty(operateLogMap) && operateLogMap.containsKey("sqlMap")){
                logOperationContext.getServiceInfoData().setSqlMap((Map<Integer, Object>) operateLogMap.get("sqlMap"));
            }

            if(log.isDebugEnabled()) {
                log.debug("[ServicePublicMethodLogInterceptor] updated LogOperationContext ServiceProfile");
            }
        }else{
            if(log.isDebugEnabled()) {
                log.debug("[ServicePublicMethodLogInterceptor] logOperationContext is null");
            }
        }
    }

    /**
     * Builds the isLogRecord, isLogSqlRecord and isLogErrorRecord flags from the merged annotation
     * settings of the thread's operation-log context.
     */
    public static Map<String, Object> generateLogEnabledData() {
        Map<String, Object> logEnabledMap = new HashMap<>();

        DWLogOperationAnnotationField annoField = DWLogOperationContext.getContext().getOperateLog();

        logEnabledMap.put("isLogRecord", annoField.isMergedLogBasicEnable());
        logEnabledMap.put("isLogSqlRecord", annoField.isMergedLogSqlEnabled());
        logEnabledMap.put("isLogErrorRecord", annoField.isMergedLogErrorEnabled());

        return logEnabledMap;
    }

    /**
     * Returns true only when neither the target object's class nor the invoked method carries
     * DWIgnoreFileLog; either one alone turns off the input, result and exception lines.
     */
    private boolean getFileLogFlag(MethodInvocation invocation) {

        DWIgnoreFileLog classFileLog = invocation.getThis().getClass().getAnnotation(DWIgnoreFileLog.class);
        DWIgnoreFileLog methodFileLog = invocation.getMethod().getAnnotation(DWIgnoreFileLog.class);

        return null == classFileLog && null == methodFileLog;
    }

    /**
     * Callers map null to the text null beforehand, so input is non-null here; with JSON off, the
     * text depends on each type's toString.
     */
    private String filterInputVal(Object input) {
        if(logResultJsonEnabled) {
            if(input.getClass().isPrimitive()){
                return input.toString();
            }
            // A new Gson with default settings is built on each call, e.g. the String abc is
            // written with quotes as "abc".
            Gson gsonParser = new GsonBuilder().create();

            return gsonParser.toJson(input);
        }
        return input.toString();
    }

}
