/*
 * Wraps each intercepted service call to write input, result and exception lines to the file log
 * and to fill the operation-log context. invoke first decides from DWIgnoreFileLog whether file
 * logging applies and writes the invoke line. Then, when operation logging is enabled, it copies
 * tenant, user, trace and module data into the thread's DWLogOperationContext and seeds the
 * service context's operate log with three on/off flags. After the service runs, the finally block
 * copies the non-null operate-log entries into the service profile, on success and failure alike,
 * and any distributed transaction id is echoed as a TX_XID response header on both paths.
 */
package com.drarenor.app.container;

import com.drarenor.app.log.operation.annotation.DWIgnoreFileLog;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.utils.DWLogUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 服务日志与回应资料收集切面.
 * <ul>
 * <li>记录服务的调用参数、结果与异常至文件日志(可用 DWIgnoreFileLog 略过).</li>
 * <li>operateLogProperties 启用时支援服务操作日志收集.</li>
 * </ul>
 */
public class ServicePublicMethodLogInterceptor implements MethodInterceptor {
	
	private static Log log = LogFactory.getLog(ServicePublicMethodLogInterceptor.class);
	
	/**
	 * Optional: when no bean with this qualifier exists the field stays null, and operation
	 * logging is skipped for every call.
	 */
	@Autowired(required = false)
	@Qualifier("dw-log-operation-configuration-properties")
    private DWLogOperationProperties operateLogProperties;

	
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		Object result = null;
		
		boolean fileLogFlag = this.getFileLogFlag(invocation);

		// Falls back to the current time when file logging is off; otherwise log() returns the
		// millis it printed, so the result line carries the same number as its invoke line and the
		// two can be paired.
		long invokeTimestamp = System.currentTimeMillis();

		if (fileLogFlag) {
			invokeTimestamp = this.log(invocation);
		}

		// Runs before proceed so the service code already sees the isLogRecord, isLogSqlRecord and
		// isLogErrorRecord flags in its operate log; the returned flag decides whether the finally
		// block copies that log back.
		boolean isLogOperationEnabled = this.beforeMethodInvoke_UpdateServiceContext();
		// Started after the context update, so the time read on failure covers the service call
		// rather than the setup.
		StopWatch stopWatch = StopWatch.createStarted();
		try {
			// 执行服务逻辑
			result = invocation.proceed();

			if (fileLogFlag) {
				logResult(invokeTimestamp, result);
			}
		} catch (Throwable e) {

			// Stopped here so getTime returns the elapsed millis before the exception line is
			// written; the finally block checks again because StopWatch.stop throws
			// IllegalStateException on a watch that is not running.
			if (!stopWatch.isStopped()) {
				stopWatch.stop();
			}

			if (fileLogFlag) {
				// Unlike the result line, the bracketed number here is the elapsed time in
				// milliseconds, not the invoke timestamp.
				logException(stopWatch.getTime(), e);
			}

			// Needed here as well because the rethrow skips the call after the finally block.
			logDistributedTransactionId();

			throw e;
		} finally {
			if (!stopWatch.isStopped()) {
				stopWatch.stop();
			}

			// Reached on both the normal and the exceptional path, after any exception line has
			// been written.
			if (isLogOperationEnabled) {
				afterMethodInvoke_UpdateLogOperationServiceProfile();
			}
		}

		logDistributedTransactionId();

		return result;

	}

	/**
	 * Writes a line such as io>invoke[<millis>]{12}>com.x.Svc.get(id) input: (abc, null) and
	 * returns the millis it printed.
	 */
	private long log(MethodInvocation invocation) {

		String stringInfo = (invocation == null) ? "unknown" : invocation.toString();
		// For a string like "X: public java.lang.String com.x.Svc.get(java.lang.String); target
		// ..." element 3 is "com.x.Svc.get(java.lang.String);"; with four or fewer space-separated
		// parts only the bare method name is used.
		String[] partsInfo = stringInfo.split(" ");
		String serviceMethodSignature = partsInfo.length > 4 ? partsInfo[3] : invocation.getMethod().getName();

		// remove parameter signature
		int leftBraces = serviceMethodSignature.indexOf("(");
		// Cutting at the first "(" drops the parameter types, so the example becomes com.x.Svc.get
		// before the names are appended.
		if (leftBraces != -1) {
			serviceMethodSignature = serviceMethodSignature.substring(0, leftBraces);
		}

		// Reflection gives real parameter names only if the class was compiled with them;
		// otherwise the names are arg0, arg1 and so on.
		Parameter[] parameters = invocation.getMethod().getParameters();
		List<String> parameterNames = new ArrayList<>();
		for (int i = 0; i < parameters.length; i++) {
			parameterNames.add(parameters[i].getName());
		}
		serviceMethodSignature += "(" + StringUtils.join(parameterNames.toArray(), ",") + ")";

		StringBuilder message = new StringBuilder();
		long timestamp = System.currentTimeMillis();
		long threadId = Thread.currentThread().getId();
		message.append("io>")
		                    .append("invoke[").append(timestamp).append("]")
		                    .append("{").append(threadId).append("}").append(">")
		                    .append(serviceMethodSignature);
		message.append(" input: (");

		Object[] arguments = invocation.getArguments();
		// A null argument array prints as null inside the parentheses; a null element also prints
		// as null, and other arguments use their toString.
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
					message.append(arguments[i]);
				}
			}
		}

		message.append(")");
		log.info(message.toString());

		return timestamp;
	}

	private void logResult(long invokeTimestamp, Object result) throws Exception {
		StringBuffer resultMessage = new StringBuffer();
        long threadId = Thread.currentThread().getId();
		resultMessage.append("io>")
		                     .append("result[").append(invokeTimestamp).append("]")
		                     .append("{").append(threadId).append("}").append(">")
		                     .append(result);
		log.info(resultMessage.toString());
	}

	private void logException(long invokeTimestamp, Throwable e) throws Exception {

		StringBuffer exceptionMessage = new StringBuffer();
		long threadId = Thread.currentThread().getId();
		exceptionMessage.append("io>")
		                        .append("exception[").append(invokeTimestamp).append("]")
		                        .append("{").append(threadId).append("}").append(">");

		// Logged at error level with the throwable attached, so its stack trace follows the line.
		log.error(exceptionMessage.toString(), e);
	}
	
	/**
	 * Only when operation logging is configured and enabled does this fill the thread's service
	 * info and return true; otherwise nothing is touched and false is returned.
	 */
	private boolean beforeMethodInvoke_UpdateServiceContext() {
        // 透过iam sid的bean进行设定, 使用profile来设定.
        boolean isLogOperationEnabled = false;

        if (operateLogProperties != null && operateLogProperties.isEnabled()) {
            //更新日志操作上下文
            DWLogOperationContext logOperationContext = DWLogOperationContext.getContext();
            DWLogOperationServiceInfoData serviceInfoData = logOperationContext.getServiceInfoData();
            DWServiceContext serviceContext = DWServiceContext.getContext();
            Map<String, Object> profile = serviceContext.getProfile();
            // With no profile, the tenant sid and user name keep whatever values the service info
            // already had.
            if (profile == null) {
            	if (log.isDebugEnabled()) {
					log.debug("[ServicePublicMethodLogInterceptor] profile of context is null");
				}
            } else{
            	// The tenant sid is read under the key DWTenantUtils supplies and must be a Long
            	// or null for the cast to succeed.
            	serviceInfoData.setTenantSid((Long) profile.get(DWTenantUtils.getIAMTenantSidKey()));
            	serviceInfoData.setCreateUserName((String) profile.get("userName"));
			}
            serviceInfoData.setTraceId(serviceContext.getTraceId());
            String currentModuleName = serviceInfoData.getModuleName();
            // A module name set earlier is kept; the service context's group name only fills an
            // empty or null one.
            if (StringUtils.isEmpty(currentModuleName)){
                serviceInfoData.setModuleName(serviceContext.getGroupName()); 
            }else{
            	if (log.isDebugEnabled()) {
					log.debug(String.format("[ServicePublicMethodLogInterceptor] serviceInfoData doesn't setModuleName(current:%s)",currentModuleName));
				}
            }

            
            Map<String, Object> logRecord = generateLogEnabledData();
            //将日志开关状态放入服务上下文的操作日志
    		DWServiceContext.getContext().getOperateLog().putAll(logRecord);
            
            isLogOperationEnabled = true;
        }
        return isLogOperationEnabled;
    }
	
	/**
	 * 将分布式事务ID 由response header TX_XID处传递
	 */
	private void logDistributedTransactionId() {
		// A null or empty id adds no header; when an id exists a servlet request must be bound to
		// the thread, since currentRequestAttributes throws IllegalStateException otherwise.
		String xid = DWLogUtils.getDistributedTransactionId();

		if (StringUtils.isNotEmpty(xid)) {
			RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
			((ServletRequestAttributes) requestAttributes).getResponse().addHeader("TX_XID", xid);
		}

	}
	
	private void afterMethodInvoke_UpdateLogOperationServiceProfile() {

        DWLogOperationContext logOperationContext = DWLogOperationContext.getContext();
        if (logOperationContext != null) {
    		Map<String,Object> operateLogMap = DWServiceContext.getContext().getOperateLog();
			// Filtering the values view removes every entry with a null value from the operate log
			// map itself, so null values never reach the service profile.
			CollectionUtils.filter(operateLogMap.values(), PredicateUtils.notNullPredicate());
            logOperationContext.getServiceInfoData().getServiceProfile().putAll(operateLogMap);
            // A sqlMap entry is also set directly on the service info and must be a Map.
            if(MapUtils.isNotEmpty(operateLogMap) && operateLogMap.containsKey("sqlMap")){
            	logOperationContext.getServiceInfoData().setSqlMap((Map)operateLogMap.get("sqlMap"));
            }
            if (log.isDebugEnabled()) {
                log.debug("[ServicePublicMethodLogInterceptor] updated LogOperationContext ServiceProfile");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("[ServicePublicMethodLogInterceptor] logOperationContext is null");
            }
        }
    }

    /**
     * 根据操作日志上下文的设定，产生三种日志(log_record, log_sql, log_error)是否记录的状态.
     */
    public static Map<String, Object> generateLogEnabledData() {
        Map<String, Object> logEnabledMap = new HashMap<>();
        // Values come from the merged settings of the operation context's annotation field, so
        // DWLogOperationContext.getContext() must return a context here.
        DWLogOperationAnnotationField annoField = DWLogOperationContext.getContext().getOperateLog();
        logEnabledMap.put("isLogRecord", annoField.isMergedLogBasicEnable());
        logEnabledMap.put("isLogSqlRecord", annoField.isMergedLogSqlEnabled());
        logEnabledMap.put("isLogErrorRecord", annoField.isMergedLogErrorEnabled());
        return logEnabledMap;
    }
    
    /**
	 * 逻辑是否记录文件日志
	 */
	private boolean getFileLogFlag(MethodInvocation invocation) {

		// File logging is off if DWIgnoreFileLog is on the target object's runtime class or on the
		// method the invocation reports; either one suffices.
		DWIgnoreFileLog classAnnotation = invocation.getThis().getClass().getAnnotation(DWIgnoreFileLog.class);

		DWIgnoreFileLog methodAnnotation = invocation.getMethod().getAnnotation(DWIgnoreFileLog.class);

		return (null == classAnnotation && null == methodAnnotation);
	}

}
