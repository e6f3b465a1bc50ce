/*
 * Wraps one reflected Method and runs it for a service object. isMatch checks incoming parameter
 * names and count against the declared signature. invoke converts each DWParameters value to the
 * declared parameter and records the method's annotations through AnnotaionUtils. It then runs the
 * reflective call through DWFuseExecutor and ServiceFuse, with inbound and outbound fuse limits
 * only when FuseInbound or FuseOutbound is present. The anonymous and cross-tenant flags are read
 * lazily and cached per instance.
 */
package com.drarenor.app.container;

import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.container.exceptions.DWParameterCastException;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.AllowCrossTenant;
import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.annotation.FuseInbound;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;

import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * service中的method
 */
public class DWMethod {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------
    private static Log log = LogFactory.getLog(DWMethod.class);

    /**
     * Set only by the constructor, which rejects null, so it is non-null for the object's life.
     */
    private Method method = null;

    // 是否允許匿名
    protected Boolean allowAnonymous = null;

    // 是否允許跨租戶呼叫
    protected Boolean allowCrossTenant = null;

    //方法註解
    protected Annotation[] methodAnnotations = null;

    //-----------------------------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------------------------
    /**
     * 透過Method物件建立DWMethod
     * @param method method物件, 不能為null
     */
    public DWMethod(Method method) {
        if(method == null) {
            throw new IllegalArgumentException();
        }

        this.method = method;
    }

    /**
     * <p>取得內部管理的method物件</p>
     * @return method物件
     */
    public Method getMethod() { return this.method; }

    /**
     * <p>取得method的名稱</p>
     * @return 名稱
     */
    public String getMethodName() {
        return this.method.getName();
    }

    /**
     * <p>是否允許匿名進行呼叫</p>
     * @return 若有額外設定AllowAnonymous註解, 則允許匿名進行呼叫, 否則不允許匿名呼叫.
     */
    public boolean allowAnonymous() {
        // Null means not yet computed, so the annotation lookup runs at most once per instance.
        if(this.allowAnonymous == null) {
            // 判斷是否設定AllowAnonymous
            this.allowAnonymous = this.method.isAnnotationPresent(AllowAnonymous.class);
        }

        return this.allowAnonymous.booleanValue();
    }

    /**
     * <p>是否允許跨租戶進行呼叫</p>
     * @return 若有額外設定AllowCrossTenant註解, 則允許跨租戶進行呼叫, 否則不允許跨租戶呼叫.
     */
    public boolean allowCrossTenant() {
        // Same lazy caching as allowAnonymous, using the AllowCrossTenant annotation.
        if(this.allowCrossTenant == null) {
            // 判斷是否設定AllowCrossTenant
            this.allowCrossTenant = this.method.isAnnotationPresent(AllowCrossTenant.class);
        }

        return this.allowCrossTenant.booleanValue();
    }

    /**
     * 用來判斷, 傳入的parameter名稱與數量是否能符合此Method
     * @param parameters 呼叫方法時所帶入的參數資訊
     * @return 參數是否能與此method進行呼叫
     */
    public boolean isMatch(DWParameters parameters) {
        return isMatch(this.method, parameters);
    }

    /**
     * 用來判斷, 傳入的parameter名稱與數量是否能符合此Method
     * @param method method物件, 不能為null
     * @param parameters 呼叫方法時所帶入的參數資訊
     * @return 參數是否能與此method進行呼叫
     */
    public static boolean isMatch(Method method, DWParameters parameters) {
        // Null parameters are rejected; method must also be non-null, or getParameters throws
        // NullPointerException.
        if(parameters == null) {
            throw new IllegalArgumentException();
        }

        // 取得所有參數
        Parameter[] parameterList = method.getParameters();
        if(parameterList == null) {
            throw new IllegalStateException();
        }

        // Reflection gives the source names only when the class was compiled with parameter names
        // kept; otherwise they are arg0, arg1 and so on.
        List<String> nameList = new ArrayList<>();
        for(Parameter item : parameterList) {
            // 紀錄所有名稱
            nameList.add(item.getName());
        }

        // The count is checked first. Example: declared (a, b) with incoming names {a} gives 1 !=
        // 2, so the result is false.
        if(parameterList.length != parameters.getCount().intValue()) {
            // 傳入的數目與實際管理的數目不符
            return false;
        }
        else {
            // Each matched name is removed, so a name repeated in getNames fails on its second
            // use. With equal counts, all incoming names matching distinct declared names covers
            // the whole signature. Example: declared [a, b] and incoming [b, a] gives true;
            // incoming [a, c] fails at c.
            for(String name : parameters.getNames()) {
                if(nameList.contains(name)) {
                    // 從已紀錄的名稱中移除名稱
                    nameList.remove(name);
                }
                else {
                    // 傳入不存在的名稱
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * 用來執行此method
     * @param service 執行此method的service物件
     * @param parameters 運行參數
     * @return 執行method的回傳值
     */
    public Object invoke(Object service, DWParameters parameters) throws Exception {
        if(service == null) {
            throw new IllegalArgumentException();
        }
        else if(parameters == null) {
            throw new IllegalArgumentException();
        }

        Parameter[] parameterList = this.method.getParameters();
        if(parameterList == null) {
            throw new IllegalStateException();
        }

        // Arguments are filled in declared order so index i lines up with Method.invoke's
        // positional arguments. Any conversion failure is rethrown as DWParameterCastException
        // naming that parameter and its target type.
        Object[] invokeParameterList = new Object[parameterList.length];
        for(int i = 0; i < parameterList.length; i++) {
            Object invokeParameter = null;
            try {
                invokeParameter = parameters.getValue(parameterList[i]);
            } catch (Exception ex) {
                throw new DWParameterCastException(parameterList[i].getName(), parameterList[i].getType(), ex);
            }

            invokeParameterList[i] = invokeParameter;
        }

        // 方法註解
        methodAnnotations = this.method.getDeclaredAnnotations();
        if (!this.method.getName().equals("getModuleInfos")) {
            HashMap<String, Object> annotaionMap = new HashMap<>();
            annotaionMap.put("methodAnnotations", methodAnnotations);
            AnnotaionUtils.setAnnotation(annotaionMap);
        }

        // Fuse(熔斷器、流量閘道)
        InboundConfig inboundConfig = null;
        OutboundConfig outboundConfig = null;
        CollectorRegistry collectorRegistry = null;

        // 獲取 Prometheus的CollectorRegistry
        try {
            // The registry lookup is best effort. If the Spring context or the bean is
            // unavailable, the failure is only logged at debug level and the fuse configs receive
            // a null registry.
            ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        }
        catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[DWMethod] collectorRegistry: " + e.getMessage());
            log.debug("[DWMethod] stackTrace: " + stackTrace);
        }

        // A config is built only when its annotation is present; otherwise null is passed to the
        // executor for that side.
        if (this.method.isAnnotationPresent(FuseInbound.class)) {
            FuseInbound fuseInbound = this.method.getAnnotation(FuseInbound.class);
            inboundConfig = InboundConfig.create(fuseInbound);
            inboundConfig.setCollectorRegistry(collectorRegistry);
        }
        if (this.method.isAnnotationPresent(FuseOutbound.class)) {
            FuseOutbound fuseOutbound = this.method.getAnnotation(FuseOutbound.class);
            outboundConfig = OutboundConfig.create(fuseOutbound);
            outboundConfig.setCollectorRegistry(collectorRegistry);
        }
        ServiceFuse serviceFuse = new ServiceFuse();
        DWFuseParameter fuseParameter = new DWFuseParameter();
        // These keys must match the ones ServiceFuse.execute reads back to make the reflective
        // call.
        fuseParameter.set("method", this.method);
        fuseParameter.set("service", service);
        fuseParameter.set("invokeParameterList", invokeParameterList);

        DWFuseReturnResponse<Object> fuseReturnResponse = new DWFuseReturnResponse<>();
        // Automatic fusing on HTTP status codes is turned off on this option before it is used for
        // the call.
        DWFuseOption option = DWFuseOption.getDefaultOption();
        option.setAutoFuseHttpStatusCode(false);
        log.debug("[DWMethod] option: " + option);
        try {
            // Exceptions from the executor are logged at error level and rethrown unchanged.
            fuseReturnResponse = DWFuseExecutor.execute(serviceFuse, fuseParameter,
                    inboundConfig, outboundConfig, option);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }

        return fuseReturnResponse.getResponse();
    }

    /**
     * <p>取得服務參數資訊</p>
     * @return 參數名稱與型別的對應
     */
    public Map<String, Class<?>> getParameterInfo() {
        // LinkedHashMap keeps the declared parameter order. Names follow the same compile-time
        // rule as in isMatch.
        Map<String, Class<?>> parameterInfo = new LinkedHashMap<>();
        Parameter[] parameters = getMethod().getParameters();
        for (Parameter parameter : parameters) {
            parameterInfo.put(parameter.getName(), parameter.getType());
        }
        return parameterInfo;
    }
}
