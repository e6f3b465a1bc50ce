/*
 * Runs the named module, service and method in-process through the container, passing the caller's
 * profile from the current service context, and turns the outcome into a string through the result
 * handler chain. No exception escapes: every Throwable, including a failed cast of the handled
 * result, becomes the standard error map and is returned as its Gson JSON text.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.persistconn.DWResourcePojo;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Invoke This DAP Service
 * This is a local rpc client that only in charge of invoking this dap service.
 */
public class InvokeThisDapService extends DWRpcClient {
    private String moduleName;
    private String serviceName;
    private String methodName;
    private Map<String, Object> parameters;

    public InvokeThisDapService(DWResourcePojo pojo){
        this.moduleName = pojo.getModuleName();
        this.serviceName = pojo.getServiceName();
        this.methodName = pojo.getMethodName();
        this.parameters = pojo.getParameters();
    }

    @Override
    public String invoke() throws Exception {
        // A null profile is replaced by an empty map, so the container always receives a non-null
        // profile.
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if (profile == null) {
            profile = new HashMap<>();
        }

        DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
        try {
            Object result = containerContext.invoke(this.moduleName, this.serviceName, this.methodName, new DWDefaultParameters(this.parameters), profile);

            DWResultHandler handler = DWResultHandlerList.getInstance();
            result = handler.process(result);
            // The handler chain's output must be a String; any other type throws inside the try
            // and ends up as a 500 error JSON.
            return (String) result;
        } catch (Throwable e) {
            // DWException and its subclasses map to 400 Bad Request; every other error maps to 500
            // Internal Server Error.
            HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
            if (e instanceof DWException) {
                httpStatus = HttpStatus.BAD_REQUEST;
            }

            Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String standardResult = DWGsonProvider.getGson().toJson(standardErrorMessage, standardErrorMessage.getClass());
            return standardResult;
        }
    }
}
