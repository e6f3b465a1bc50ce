/*
 * Chooses where the resource call described by the pojo runs and hands it to the matching client,
 * returning that client's string result unchanged. If the container finds a header, method and
 * service instance for the module, service and method names, the call stays in this application.
 * Otherwise, when the environment holds a non-blank property named "OtherDapUrl" followed by the
 * ap name, the call goes to that other application. If neither applies, it falls back to the SaaS
 * client.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.persistconn.DWResourcePojo;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Invoke DAP Service
 * To invoke service of DAP
 */
public class InvokeDapService extends DWRpcClient {

    /**
     * The whole pojo is kept so the chosen delegate client can be built from it; the other fields
     * are copies taken once at construction.
     */
    private DWResourcePojo pojo;
    private String apName;
    private String moduleName;
    private String serviceName;
    private String methodName;
    private Map<String, Object> parameters;

    public InvokeDapService(DWResourcePojo pojo){
        this.pojo = pojo;
        this.apName = pojo.getApName();
        this.moduleName = pojo.getModuleName();
        this.serviceName = pojo.getServiceName();
        this.methodName = pojo.getMethodName();
        this.parameters = pojo.getParameters();
    }

    @Override
    public String invoke() throws Exception {
        DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");

        DWHeader header = containerContext.getDWHeader(this.moduleName, this.serviceName);
        if (header != null) {
            DWMethod method = containerContext.getDWMethod(header, this.methodName, new DWDefaultParameters(this.parameters));
            if (method != null) {
                Object service = containerContext.getService(header, method);
                if (service != null) {
                    //invoke other service on this dap application
                    DWRpcClient client = new InvokeThisDapService(pojo);
                    return client.invoke();
                }
            }
        }

        // With ap name "X" the key looked up is "OtherDapUrlX"; a missing, empty or
        // whitespace-only value skips to the SaaS branch.
        if (!StringUtils.isBlank(SpringContextUtils.getEnvironment().getProperty("OtherDapUrl" + this.apName))) {
            //call other dap application service
            DWRpcClient client = new InvokeOtherDapService(pojo);
            return client.invoke();
        }

        //call other saas service
        DWRpcClient client = new InvokeSaasService(pojo);
        return client.invoke();
    }
}
