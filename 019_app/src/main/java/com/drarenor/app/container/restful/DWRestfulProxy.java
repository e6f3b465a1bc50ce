/*
 * Turns calls on a service interface into HTTP POSTs to a remote service container and maps the
 * JSON reply back to the method's return type. invoke builds a path from the current
 * DWServiceContext module name, the interface and the method, and collects the arguments by
 * parameter name. It hands them to invokeRestService, which wraps them in a ServiceModel for
 * submit. submit reads the endpoint, content type and connection settings from the Spring
 * Environment and sends through HttpRequester. Any non-200 reply goes to handleHttpStatus, which
 * turns it into a DWRestInvocationException.
 */
package com.drarenor.app.container.restful;

import com.drarenor.app.container.exceptions.DWRestInvocationException;
import com.drarenor.app.http.HttpRequestModel;
import com.drarenor.app.http.HttpRequester;
import com.drarenor.app.http.HttpResponseModel;
import com.drarenor.app.http.ServiceModel;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.Environment;

public class DWRestfulProxy implements InvocationHandler {

    private DWService _reference;
    
    public DWRestfulProxy(DWService reference) {
        this._reference = reference;
    }

	@Override
	public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {

		// get service context
		DWServiceContext serviceContext = DWServiceContext.getContext();
		// reset Future
		DWServiceContext.getContext().setFuture(null);
		
		Object result = null;
		
		try {
			// fetch proper class loader: by module name
			ClassLoader moduleClassLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(serviceContext.getModuleName());
			
			// The module's class loader becomes this thread's context loader before the request is
			// sent and the reply is mapped.
			Thread.currentThread().setContextClassLoader(moduleClassLoader);
			
			//fill service model
			StringBuffer sb = new StringBuffer();
			// Path example: module "sales", interface OrderService and method find give
			// "/restful/service/sales/OrderService/find"; submit later puts the k8sProxyUrl
			// property in front of it.
			sb.append("/restful/service/");
			sb.append(serviceContext.getModuleName());
			sb.append("/");
			sb.append(method.getDeclaringClass().getSimpleName());
			sb.append("/");
			sb.append(method.getName());
			Map paramMap = new HashMap();
			int index = 0;
			// Each argument is keyed by its reflected parameter name, in declaration order; a
			// method with no parameters gets an empty map, so a null arguments array is never
			// indexed.
			for (Parameter param : method.getParameters()) {
				paramMap.put(param.getName(), arguments[index]);
				index++;
			}
			// submit returns only for status 200, so this body is a success reply; the cast holds
			// because submit returns an HttpResponseModel.
			HttpResponseModel responseModel = (HttpResponseModel) invokeRestService(sb.toString(), paramMap, serviceContext.getToken());
			// The reply is a JSON object whose "response" field carries the value, and it is first
			// read as an untyped map.
			Map returnMap = DWGsonProvider.getGson().fromJson(responseModel.getResponseBody(), HashMap.class);
			// Writing that field back to JSON and parsing it against the generic return type
			// rebuilds typed values, for example a List of beans instead of a list of maps.
			result = DWGsonProvider.getGson().fromJson(DWGsonProvider.getGson().toJson(returnMap.get("response")), method.getGenericReturnType());
			return result;
			//exception
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	public static Object submit(ServiceModel model) throws Exception {
		//build request header
		Map<String, String> requestHeader = createRequestHeader(model);
		//build request body
		String requestBody = createRequestBody(model.getParams());
		HttpRequestModel requestModel = new HttpRequestModel();
		
		 Environment environment = SpringContextUtils.getEnvironment();
		 
		 requestModel.setRequestBody(requestBody);
		 requestModel.setRequestHeader(requestHeader);
		 // The URL is the k8sProxyUrl property followed directly by the service path, with no
		 // separator added.
		 requestModel.setUrl(environment.getProperty("k8sProxyUrl")+ model.getInvokeURL());
		 requestModel.setContentType(environment.getProperty("k8sProxyContentType"));
		 requestModel.setCharSet(environment.getProperty("k8sProxyCharset"));
		 // These four properties must be present and hold integers: Integer.parseInt throws
		 // NumberFormatException on a missing (null) or non-numeric value, and that happens before
		 // any request is sent.
		 requestModel.setConnectionPoolRequestTimeout(Integer.parseInt(environment.getProperty("k8sProxyHttpConnectionPoolRequestTimeout")));
		 requestModel.setConnectionTimeout(Integer.parseInt(environment.getProperty("k8sProxyHttpConnectionTimeout")));
		 requestModel.setSoTimeout(Integer.parseInt(environment.getProperty("k8sProxySoTimeout")));
		 requestModel.setEncode(environment.getProperty("k8sProxyEncode"));
		 requestModel.setMaxTotalConnections(Integer.parseInt(environment.getProperty("k8sProxyHttpMaxConnections")));
		
		 HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
		 int httpStatusCode = responseModel.getHttpStatusCode();

		 // Any status other than 200 goes to handleHttpStatus, including other 2xx codes, and
		 // handleHttpStatus always throws, so only a 200 reply is returned.
		 if(httpStatusCode != 200) {
			 handleHttpStatus(responseModel);
		 }
		 return responseModel;
	}
	
	public static String createRequestBody(Map<String,Object> params) throws Exception {
		// Serializes the parameter map as one JSON object; a single parameter id=7 becomes
		// {"id":7}.
		String content = DWGsonProvider.getGson().toJson(params);
		return content;
	}
	
	public static Map<String, String> createRequestHeader(ServiceModel model) throws Exception {
        Map<String, String> header = new HashMap<>();
        Environment environment = SpringContextUtils.getEnvironment();
        // Content-Type joins two properties with a bare semicolon, so "application/json" and
        // "UTF-8" give "application/json;UTF-8".
        header.put("Content-Type", environment.getProperty("k8sProxyContentType") + ";" + environment.getProperty("k8sProxyCharset"));
        // The token is sent as a "token" header, and HttpRequestLogger masks that header when
        // logging.
        header.put("token", model.getToken());
        return header;
    }
	
	/**
	 * Always throws. The remote stack trace comes from the error body's "debugInfo" object, which
	 * the error output holds only when it shows debug information.
	 */
	public static void handleHttpStatus(HttpResponseModel responseModel) throws Exception {
		Map returnMap = DWGsonProvider.getGson().fromJson(responseModel.getResponseBody(), HashMap.class);
		// A missing debugInfo becomes an empty map, so the stackTrace lookup below cannot fail on
		// null.
		Map debugInfo = null != returnMap.get("debugInfo") ? (Map)returnMap.get("debugInfo") : new HashMap();
		DWRestInvocationException restInvocationException = new DWRestInvocationException(null != debugInfo.get("stackTrace") ? debugInfo.get("stackTrace").toString() : "");
		// Missing string fields fall back to "", while a missing errorInstructors stays null; the
		// status comes from the HTTP response itself, not from the body.
		restInvocationException.setErrorInstructors(null != returnMap.get("errorInstructors") ? (Map)returnMap.get("errorInstructors") : null);
		restInvocationException.setErrorType(null != returnMap.get("errorType") ? returnMap.get("errorType").toString() : "");
		restInvocationException.setStatus(responseModel.getHttpStatusCode());
		restInvocationException.setStatusDescription(null != returnMap.get("statusDescription") ? returnMap.get("statusDescription").toString() : "");
		throw restInvocationException;
	}
	
	/**
	 * Returns what submit returns, an HttpResponseModel typed as Object, which invoke casts back.
	 */
	public static Object invokeRestService(String invokeURL, Map<String,Object> params, String token) throws Exception {
		ServiceModel serviceModel = new ServiceModel();
		serviceModel.setInvokeURL(invokeURL);
    	serviceModel.setParams(params);
    	serviceModel.setToken(token);
		Object returnObj = submit(serviceModel);
		return returnObj;
	}
}
