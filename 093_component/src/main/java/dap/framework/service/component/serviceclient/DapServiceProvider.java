/*
 * Lets the service client find and call services held in this application's container instead of
 * calling them remotely. Each method fetches the DWContainerContext bean from Spring. Lookups
 * resolve a header by module and service name, then a method by name and parameters, then the
 * service object. The String-returning invoke turns results and failures into text, while the
 * other calls let exceptions propagate or wrap them. Profile data comes from the current
 * DWServiceContext unless the caller passes it in.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.ServiceProvider;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.container.exceptions.DWInvocationException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.exception.DWLocalInvocationException;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class DapServiceProvider implements ServiceProvider {

	@Override
	public boolean isContain(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) throws Exception {
		DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
		
		// Returns false as soon as the header, the method or the service is missing; it returns
		// true only when all three are found.
		DWHeader header = containerContext.getDWHeader(moduleName, serviceName);
		if(header != null) {
			// The parameter map takes part in method resolution, so the outcome depends on it as
			// well as on methodName.
			DWMethod method = containerContext.getDWMethod(header, methodName, new DWDefaultParameters(parameters));
			if (method != null) {
				Object service = containerContext.getService(header, method);
				if (service != null) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public String invoke(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) throws Exception {
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		// A missing profile becomes an empty map, so the container never receives null from this
		// overload.
		if (profile == null) {
			profile = new HashMap<String, Object>();
		}
		
		DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
		
		try {
			Object result = containerContext.invoke(moduleName, serviceName, methodName, new DWDefaultParameters(parameters), profile);
			
			DWResultHandler handler = DWResultHandlerList.getInstance();
			// The handler chain's output is cast to String. A non-String result throws
			// ClassCastException inside the try and is turned into an error body below.
			result = handler.process(result);
			
			return (String)result;
		} catch (Throwable e) {
			HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			// DWException maps to 400 and everything else, including Errors, maps to 500. For
			// example, a ClassCastException from the cast above yields an INTERNAL_SERVER_ERROR
			// body.
			if(e instanceof DWException) {
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			
			Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
			// Serialized using the map's runtime class with the shared Gson instance.
			String standardResult = DWGsonProvider.getGson().toJson(standardErrorMessage, standardErrorMessage.getClass());
			
			return standardResult;
		}
	}

	@Override
	public void invoke(String moduleName, String serviceName, String methodName, DWParameters parameters, Map<String, Object> profile) throws Exception {
		// Unlike the String overload, the caller supplies the parameters and profile, the result
		// is discarded and exceptions propagate unchanged.
		DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
		containerContext.invoke(moduleName, serviceName, methodName, parameters, profile);
	}

	@Override
	public boolean isSameAppContain(String moduleName, String serviceName, String methodName, Object entity) throws DWInvocationException {
		Object localService = null;
		DWMethod localMethod = null;
		DWDefaultParameters parameters = null;

		DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
		DWHeader header = containerContext.getDWHeader(moduleName, serviceName);
		if (header != null) {
			// A non-Map entity, including null, becomes null parameters rather than failing here.
			Map<String, Object> mapEntity = entity instanceof Map ? (Map<String, Object>) entity : null;
			parameters = new DWDefaultParameters(mapEntity);
			localMethod = containerContext.getDWMethod(header, methodName, parameters);

			if (localMethod != null) {
				// Only the service lookup is wrapped in DWLocalInvocationException; the header and
				// method lookups run outside this try.
				try {
					localService = containerContext.getService(header, localMethod);
				} catch (Exception e) {
					throw new DWLocalInvocationException("get local service failed!", e);
				}
			}
		}
		
		if (localService != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object invokeSameApp(String moduleName, String serviceName, String methodName, Object entity) throws DWInvocationException {
		DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
		
		// The same conversion as in isSameAppContain applies, so non-Map entities reach the
		// container as null parameters.
		Map<String, Object> mapEntity = entity instanceof Map ? (Map<String, Object>) entity : null;
		DWDefaultParameters parameters = new DWDefaultParameters(mapEntity);

		// The profile is passed as it is, possibly null, unlike the String invoke, which
		// substitutes an empty map.
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		try {
			Object result = containerContext.invoke(moduleName, serviceName, methodName, parameters, profile);
			return result;
		} catch (Exception e) {
			// Any Exception becomes a DWLocalInvocationException with the cause kept; Errors are
			// not caught and pass through.
			throw new DWLocalInvocationException("invoke local service failed!", e);
		}
	}
}
