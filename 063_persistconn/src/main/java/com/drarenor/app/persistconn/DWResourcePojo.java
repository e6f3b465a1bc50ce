/*
 * Carries the target of one remote call. All five values are set once in the constructor and only
 * read back through getters, since there are no setters.
 */
package com.drarenor.app.persistconn;

import java.util.Map;

/**
 * The service a remote call targets: ap, module, service, method and its parameters.
 */
public class DWResourcePojo {

    private String apName;
    private String moduleName;
    private String serviceName;
    private String methodName;
    private Map<String, Object> parameters;

    /**
     * The parameters map is kept by reference. A caller that changes it after construction changes
     * what getParameters returns.
     */
    public DWResourcePojo(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameters) {
        this.apName = apName;
        this.moduleName = moduleName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public String getApName() {
        return apName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
