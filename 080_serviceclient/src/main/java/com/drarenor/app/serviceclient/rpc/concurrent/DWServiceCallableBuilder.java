/*
 * A fluent builder that collects a target (optional app id, module, interface, method), headers,
 * parameters, an entity and a result type, and turns them into a DWServiceCallable. build() reads
 * the current service context to add token, inner-token and routing headers, picks the target
 * factory by whether appId is set, and passes copies of the header and parameter maps. Call order
 * matters: buildInvTarget resets everything, so it comes first, followed by addHeader,
 * addParameter, setEntity and setResultType, then build.
 */
package com.drarenor.app.serviceclient.rpc.concurrent;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.rpc.DWDapInvTarget;
import com.drarenor.app.serviceclient.rpc.DWInvMessage;
import com.drarenor.gateway.filter.DWInnerInvocationUtils;
import com.drarenor.utils.DWTenantUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class DWServiceCallableBuilder {

    private String appId = null;
    private String moduleName = null;
    private String interfacename = null;
	private String methodName = null;

    private Map<String, String> headers = null;
    private Map<String, Object> parameters = null;
    private Object entity = null;
    private Class<?> resultType = null;

    public static DWServiceCallableBuilder create() {
        DWServiceCallableBuilder builder = new DWServiceCallableBuilder();
        return builder;
    }

    public DWServiceCallableBuilder() {
        this.headers = new HashMap<String, String>();
        this.parameters = new HashMap<String, Object>();
    }

    public DWServiceCallableBuilder clear() {
        this.appId = null;
        this.moduleName = null;
        this.interfacename = null;
		this.methodName = null;
        this.headers = new HashMap<String, String>();
        this.parameters = new HashMap<String, Object>();

        this.entity = null;
        this.resultType = null;

        return this;
    }

    public DWServiceCallableBuilder buildInvTarget(String moduleName, String interfaceName, String methodName) throws MalformedURLException, URISyntaxException {
        // A null appId makes build use the three-argument target factory.
        return buildInvTarget(null, moduleName, interfaceName, methodName);
    }

    public DWServiceCallableBuilder buildInvTarget(String appId, String moduleName, String interfaceName, String methodName) throws MalformedURLException, URISyntaxException {

        // Because of this reset, any headers, parameters, entity or result type set before this
        // call are discarded.
        this.clear();

        this.appId = appId;
        this.moduleName = moduleName;
        this.interfacename = interfaceName;
		this.methodName = methodName;

        return this;
    }

    public DWServiceCallableBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Parameter values are stored in an Object map, but this setter accepts only strings.
     */
    public DWServiceCallableBuilder addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public DWServiceCallableBuilder setEntity(Object entity) {
        this.entity = entity;
        return this;
    }

    public DWServiceCallableBuilder setResultType(Class<?> resultType) {
        this.resultType = resultType;
        return this;
    }

    public DWServiceCallable<?> build() throws Exception {

        DWServiceContext context = DWServiceContext.getContext();
        // Injected headers are written after the user's own, so an addHeader with key "token",
        // "routerKey" or the inner-token key is overwritten. They also stay in the builder's map,
        // and a later build replaces them from the context current at that time.
        this.headers.put("token", context.getToken());
        
		String innerToken = DWInnerInvocationUtils.getInnerToken(context.getProfile());
        this.headers.put(DWInnerInvocationUtils.HEADER_KEY_INNER_TOKEN, innerToken);

        // The tenant id is read from the profile under the IAM key and sent as routerKey; the cast
        // throws ClassCastException if the profile holds a non-string value there.
        String tenantId = (String) context.getProfile().get(DWTenantUtils.getIamTenantIdKey());
        this.headers.put("routerKey", tenantId);

        DWDapInvTarget invTarget = null;
        if (this.appId == null) {
            invTarget = DWDapInvTarget.createServiceRouteDapAPI(this.moduleName, this.interfacename, this.methodName);
        }else {
            invTarget = DWDapInvTarget.createServiceRouteDapAPI(this.appId, this.moduleName, this.interfacename, this.methodName);
        }
        
        DWInvMessage invMessage = new DWInvMessage();
        
        //防止外部取得后修改过内部的headers/parameters
        Map<String,String> newHeaders = new HashMap<>();
        newHeaders.putAll(this.headers);
        invMessage.setHeaders(newHeaders);
        
        Map<String,Object> newParameters = new HashMap<>();
        newParameters.putAll(this.parameters);
        invMessage.setParameters(newParameters);
        
        Object newEntity = this.entity;
        invMessage.setEntity(newEntity);

        Class<?> newResultType = this.resultType;
        // The callable is constructed here, so it captures the service context current when build
        // is called.
        DWServiceCallable<?> invCallable = new DWServiceCallable<>(invTarget, invMessage, newResultType);
        return invCallable;
    }
}
