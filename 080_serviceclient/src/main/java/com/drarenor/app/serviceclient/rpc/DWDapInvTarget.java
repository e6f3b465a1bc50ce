/*
 * Names a DAP service by app, module, interface and method, and builds its URI once, through
 * DWURIBuilder with the app id and the path. The static factories are the only way to make one,
 * and the shorter factory fills in the app id from the Spring environment.
 */
package com.drarenor.app.serviceclient.rpc;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.serviceclient.rpc.protocol.IDWInvTarget;
import com.drarenor.http.client.utils.DWURIBuilder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A DAP service reached through the service route of its app:
 * {app uri}/restful/service/{module}/{interface}/{method}.
 */
public class DWDapInvTarget implements IDWInvTarget {

    private String appId;
    private String moduleName;
    private String interfaceName;
    private String methodName;
    private URI uri;

    private DWDapInvTarget(String appId, String moduleName, String interfaceName, String methodName) throws URISyntaxException {
        this.appId = appId;
        this.moduleName = moduleName;
        this.interfaceName = interfaceName;
        this.methodName = methodName;
        this.uri = DWURIBuilder.create(appId, "/restful/service/" + moduleName + "/" + interfaceName + "/" + methodName).build();
    }

    /**
     * A service of this app (property appId).
     */
    public static DWDapInvTarget createServiceRouteDapAPI(String moduleName, String interfaceName, String methodName) throws MalformedURLException, URISyntaxException {
        // Reads the property appId from the Spring environment; when that property is not set,
        // null is passed on to the other factory.
        String appId = SpringContextUtils.getEnvironment().getProperty("appId");
        return createServiceRouteDapAPI(appId, moduleName, interfaceName, methodName);
    }

    public static DWDapInvTarget createServiceRouteDapAPI(String appId, String moduleName, String interfaceName, String methodName) throws MalformedURLException, URISyntaxException {
        return new DWDapInvTarget(appId, moduleName, interfaceName, methodName);
    }

    @Override
    public URI getURI() {
        return uri;
    }

    public String getAppId() {
        return appId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }
}
