/*
 * Runs a module service method inside this process through the container and returns its result as
 * text. The current service context's profile goes with the call. Any Throwable raised by the
 * call, by the result handler or by the String cast is turned into a standard error JSON string
 * instead of being thrown.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class InvokeThisDapService extends DWPersistconnClient{
    private String _moduleName;
    private String _serviceName;
    private String _methodName;
    private Map<String, Object> _parameters;

    public InvokeThisDapService(String moduleName, String serviceName, String methodName, Map<String, Object> parameters){
        this._moduleName = moduleName;
        this._serviceName = serviceName;
        this._methodName = methodName;
        this._parameters = parameters;
    }

    public String invoke() throws Exception {
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // A missing profile becomes an empty map, so the container always receives a non-null
        // profile.
        if(profile==null){
            profile = new HashMap<>();
        }
        
        DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
        DWParameters parameters = new DWDefaultParameters(_parameters);
        try {
            Object result = containerContext.invoke(_moduleName, _serviceName, _methodName, parameters, profile);
            DWResultHandler handler = DWResultHandlerList.getInstance();
			result = handler.process(result);

            // A processed result that is not a String throws ClassCastException here, and the
            // catch below reports it as a 500 error.
            return (String)result;
			
        } catch (Throwable e) {
			HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			// DWException maps to 400 Bad Request; every other Throwable keeps the 500 status set
			// just above.
			if (e instanceof DWException) {
				httpStatus = HttpStatus.BAD_REQUEST;
			}
            Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String standardResult = DWGsonProvider.getGson().toJson(standardErrorMessage, standardErrorMessage.getClass());
            return standardResult;
        }
    }
}
