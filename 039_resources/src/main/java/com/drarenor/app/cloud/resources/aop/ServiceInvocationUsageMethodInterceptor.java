/*
 * Records one usage event per HTTP request for intercepted service calls, then runs the real call.
 * The event holds the caller app id, tenant, HTTP method, a normalized URL and the invoke time. A
 * per-instance UUID written into the service context profile marks the request as recorded, so
 * later intercepted calls that see the same profile skip it. getFinalRequestUrl normalizes EAI and
 * callback URLs and applies the anonymous, include and exclude filters. getCallerAppId resolves
 * the caller from a method argument or from headers.
 */
package com.drarenor.app.cloud.resources.aop;

import com.drarenor.app.cloud.resources.component.AppIdProvider;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ServiceInvocationUsageMethodInterceptor implements MethodInterceptor {

    @Autowired
    private ServiceInvocationUsageRecorder recorder;

    private UsageRecorderProperties properties;

    /**
     * Created once per interceptor instance and used as the marker value under RECORD_MARKED_KEY;
     * a profile already holding this value means this interceptor has recorded for it.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * 初始化，传入配置对象
     * @param properties 配置对象
     */
    public ServiceInvocationUsageMethodInterceptor(UsageRecorderProperties properties) {
        // The properties are read on every invocation, including by log(), so they must not be
        // null.
        this.properties = properties;
    }


    /**
     * 是否启用, 默认启用
     */
    public boolean enabled = true;

    /**
     * When false, invoke records nothing and only proceeds with the call.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * logger
     */
    private Log log = LogFactory.getLog(ServiceInvocationUsageMethodInterceptor.class);

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        if (enabled) {

            log("ServiceInvocationUsageMethodInterceptor in...");

            try {
                String requestMethod = null;
                String callerAppId = null;

                HttpServletRequest request = null;
                // Request attributes are null on threads not bound to a web request, so such calls
                // are never recorded.
                if(RequestContextHolder.getRequestAttributes() != null) {
                    request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
                }
                if (request != null) {

                    Map<String, Object> profile = DWServiceContext.getContext().getProfile();
                    // 空的或不可修改的空Map，需要替换为可写的Map
                    if (profile == null || emptyMapClass.isInstance(profile)) {
                        profile = new HashMap<>();
                        // Storing the new map back into the context lets the marker put below be
                        // seen by later calls in the same context.
                        DWServiceContext.getContext().setProfile(profile);
                    }

                    // 检测是否已经进行统计，相同的则跳过
                    if (!uuid.equalsIgnoreCase((String) profile.get(RECORD_MARKED_KEY))) {

                        // 作明显的标记，避免重复记录
                        profile.put(RECORD_MARKED_KEY, uuid);

                        String requestUrl =  request.getRequestURI();
                        // Classification uses the raw URI, before getFinalRequestUrl rewrites it.
                        boolean isEai = properties.isEAIEndPoint(requestUrl);
                        boolean isEaiCallback = properties.isEAICallbackEndPoint(requestUrl);

                        // requestUrl 为null的是不符合判断的，不必记录
                        requestUrl = getFinalRequestUrl(isEai, isEaiCallback, request);
                        if(requestUrl != null) {

                            requestMethod = request.getMethod();

                            callerAppId = getCallerAppId(invocation, request);

                            String tenantId = (String) profile.get("tenantId");
                            if(tenantId == null) {
                                tenantId = "unknown";
                            }

                            int eventType = 11;
                            // Every event has the same app id, event name and type; sysId is the
                            // caller, and eventSource is this service's own app id from the
                            // properties.
                            SaveEventLog eventLog = new SaveEventLog();
                            eventLog.setAppId("crstatscenter");
                            eventLog.setEventName("srvInv.");
                            eventLog.setEventType(eventType);
                            eventLog.setSysId(callerAppId);
                            eventLog.setEventSource(properties.getAppId());
                            eventLog.setMethod(requestMethod);
                            eventLog.setRequestUrl(requestUrl);
                            eventLog.setTenantId(tenantId);

                            Map<String, Object> data = new HashMap<>();
                            // A new formatter is made per call, so no SimpleDateFormat instance is
                            // shared between threads; the time has millisecond precision in the
                            // default time zone.
                            data.put("invokeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                            eventLog.setContent(data);

                            log("before put event log.");
                            recorder.put(eventLog);
                            log("after put event log!");
                        }
                    }

                }

            } catch (Exception e) {
                // 此处不可以影响业务，仅记录错误信息
                log.warn("ServiceInvocationUsageAOP put usage failed!", e);
            }

        }

        log("aop proceed...");

        // proceed runs outside the try block, so exceptions from the business method reach the
        // caller unchanged, while Exceptions from recording have already been logged and dropped.
        Object result = invocation.proceed();

        log("return to aop, process finished!");

        return result;

    }

    /**
     * Writes only when process logging is enabled, prefixed with the thread id, for example "42 -
     * ServiceInvocationUsageMethodInterceptor - aop proceed...".
     */
    private void log(String message) {
        if(properties.isLogProcess()) {
            long threadId = Thread.currentThread().getId();
            String finalMessage = String.format("%s - ServiceInvocationUsageMethodInterceptor - %s", threadId, message);
            log.info(finalMessage);
        }
    }

    private String getCallerAppId(MethodInvocation invocation, HttpServletRequest request) {
        String callerAppId = null;
        if (properties.isAppIdFromParams()) {
            // The index comes from configuration; if it is out of range, the exception reaches
            // invoke's catch and no event is recorded for that request.
            Object appIdObject = invocation.getArguments()[properties.getAppIdIndex()];

            if (appIdObject instanceof String) {
                callerAppId = (String) appIdObject;
            } else if (appIdObject instanceof AppIdProvider) {
                callerAppId = ((AppIdProvider) appIdObject).getAppId();
            } else {
                // 无法获取
                log.error("无法从参数中获取appId，请检查配置或参数是否正确！");
            }
        } else {
            // from http request.

            boolean isEai = properties.isEAIEndPoint(request.getRequestURI());

            // 优先从请求头 digi-middleware-appid 获取
            callerAppId = (String) DWServiceContext.getContext().getRequestHeader().get("digi-middleware-appid");

            // 为空，且是eai的情况下需要特殊处理
            if(callerAppId == null && isEai) {
                // digi-host is parsed as JSON and its "prod" entry is used; if parsing fails, the
                // exception is caught in invoke and nothing is recorded.
                String digiHost = request.getHeader("digi-host");
                if(digiHost != null) {
                    Map<String, String> digiHostObject = DWGsonProvider.getGson().fromJson(digiHost, Map.class);
                    String prodName = digiHostObject.get("prod");
                    if(prodName != null) {
                        callerAppId = prodName;
                    }
                }
            }
        }
        // A caller that cannot be resolved, including an argument of an unsupported type, is
        // recorded as "unknown" rather than null.
        if (callerAppId == null) {
            callerAppId = "unknown";
        }
        return callerAppId;
    }

    /**
     * Key in the shared profile map under which the recording marker is stored.
     */
    private static String RECORD_MARKED_KEY = "crusage-recorder";
    /**
     * Class of the immutable empty map; a profile of this class cannot accept put, so invoke
     * replaces it.
     */
    private static Class emptyMapClass = Collections.emptyMap().getClass();

    private String getFinalRequestUrl(boolean isEai, boolean isEaiCallback, HttpServletRequest request) {

        String finalRequestUrl = null;
        String requestUrl;
        // EAI请求地址统一为 eai:服务名
        if (isEai) {
            // A digi-service header of {"name":"orders"} gives "eai:orders"; a missing header or a
            // missing name gives "eai:unknown".
            requestUrl = "unknown";
            String digiService = request.getHeader("digi-service");
            if (digiService != null) {
                Map<String, String> digiServiceObject = DWGsonProvider.getGson().fromJson(digiService, Map.class);
                String name = digiServiceObject.get("name");
                if (name != null) {
                    requestUrl = name;
                }
            }
            requestUrl = String.format("eai:%s", requestUrl);
        } else if (isEaiCallback) {
            // 回调地址统一为 eai-callback:回调标识
            requestUrl = request.getHeader("digi-callback-callback");
            if (requestUrl == null) {
                requestUrl = "unknown";
            }
            requestUrl = String.format("eai-callback:%s", requestUrl);
        } else {
            requestUrl = request.getRequestURI();
        }

        // 过滤掉免登录的服务，即不统计匿名请求
        if (properties.isExcludeAnonymousAPI()) {
            // A Boolean TRUE in this request attribute marks a method that allows anonymous
            // access, and returning null makes invoke skip the event.
            Object isAllowAnonymousObjectValue = request.getAttribute("isDWMethodAllowAnonymous");
            if (isAllowAnonymousObjectValue instanceof Boolean && (Boolean) isAllowAnonymousObjectValue) {
                //不统计匿名访问的请求
                return null;
            }
        }

        //根据配置的url进行过滤
        if (!properties.isInclude(requestUrl)) {
            return null;
        }
        if (properties.isExclude(requestUrl)) {
            return null;
        }

        return finalRequestUrl == null ? requestUrl : finalRequestUrl;

    }
}
