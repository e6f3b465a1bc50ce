/*
 * Logs one request line and one response line per web call, tagging each through the Log4j
 * ThreadContext with the span headers, a node id taken from the request's targetAPI attribute, a
 * size and, for responses, the elapsed milliseconds. preHandle fills the context, may log the
 * request parameters or body, and stores the start time in a thread-local. afterCompletion reuses
 * that start time, overwrites the type, node and size keys, and may log the cached response body.
 * It then clears both the thread-local and the whole ThreadContext. Body text is logged only when
 * dw.log.web.param-console.enable is exactly "true".
 */
package com.drarenor.app.service.interceptor.log;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.WebUtils;

public class DWWebLogHandlerInterceptor implements HandlerInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(DWWebLogHandlerInterceptor.class);
	private static final String WEB_PARAM_CONSOLE_ENABLE = "dw.log.web.param-console.enable";

	/**
	 * Start time in epoch milliseconds for the request on this thread. It is set at the end of
	 * preHandle and removed in afterCompletion, so both calls must run on the same thread.
	 */
	private static final ThreadLocal<Long> startTime = new ThreadLocal<>();
	
	private Environment environment;
	
	public DWWebLogHandlerInterceptor(Environment environment) {
		this.environment = environment;
	}
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		// Either value is null when its header is absent.
		String pSpanID = request.getHeader("Pinpoint-pSpanID");
		String spanID = request.getHeader("Pinpoint-SpanID");
		DWTargetAPI targetAPI = (DWTargetAPI) request.getAttribute("targetAPI");
		String nodeId = "";
		if(targetAPI!=null) {
			String moduleName = targetAPI.getHeader().getModuleName();
			DWMethod dwMethod = targetAPI.getMethod();
			String serviceName = targetAPI.getHeader().getServiceName();
			String methodName = dwMethod.getMethodName();
			// With module "m", service "s" and method "x" the id is "m.s.x". Without a targetAPI
			// attribute it stays "".
			nodeId = moduleName + "." + serviceName + "." + methodName;
		}
		ThreadContext.put("pSpanID",pSpanID);
		ThreadContext.put("nodeType","web");
		ThreadContext.put("type","req");
		ThreadContext.put("nodeId",nodeId);
		ThreadContext.put("spanID",spanID);
		// 获取是否打印param
		String console = environment.getProperty(WEB_PARAM_CONSOLE_ENABLE, "false");
		// The check is case-sensitive, so "TRUE" or an unset property leaves the text empty and no
		// parsing is done.
		String requestParams = "true".equals(console)?getParams(request):"";
		// Byte count in the platform default charset. When logging is off the text is "" and
		// paramSize is "0".
		String paramSize = String.valueOf(requestParams.getBytes().length);
		ThreadContext.put("paramSize",paramSize);
		// The request line has no duration yet, so the key is blanked rather than left over from
		// an earlier value.
		ThreadContext.put("timeConsume","");
		logger.info(requestParams);
		// Taken after parameter parsing, so the measured time excludes the cost of reading the
		// request here.
		startTime.set(System.currentTimeMillis());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) throws Exception {
		DWTargetAPI targetAPI = (DWTargetAPI) request.getAttribute("targetAPI");
		String nodeId = "";
		if(targetAPI!=null) {
			String moduleName = targetAPI.getHeader().getModuleName();
			DWMethod dwMethod = targetAPI.getMethod();
			String serviceName = targetAPI.getHeader().getServiceName();
			String methodName = dwMethod.getMethodName();
			nodeId = moduleName + "." + serviceName + "." + methodName;
		}
		ThreadContext.put("type","resp");
		ThreadContext.put("nodeId",nodeId);
		ThreadContext.put("nodeType","web");
		// Milliseconds from the end of preHandle to now. For example, 1000 then 1250 gives "250".
		long elapsedTime = System.currentTimeMillis() - startTime.get();
		ThreadContext.put("timeConsume", String.valueOf(elapsedTime));
		// The size is counted even when body logging is off. It is 0 when the response is not a
		// ContentCachingResponseWrapper.
		long responseSize = getResponseSize(response);
		String paramSize = String.valueOf(responseSize);
		ThreadContext.put("paramSize",paramSize);
		// 获取是否打印param
		String console = environment.getProperty(WEB_PARAM_CONSOLE_ENABLE, "false");
		String responseBody = "true".equals(console)?getResponseBody(response):"";
		logger.info(responseBody);
		// clearAll removes every ThreadContext key on this thread, including the sessionId that
		// DWServiceChainUtils.initContext puts there.
		startTime.remove();
		ThreadContext.clearAll();
	}

	private long getResponseSize(HttpServletResponse response) throws IOException {
		if (!(response instanceof ContentCachingResponseWrapper)) {
			return 0;
		}
		ContentCachingResponseWrapper cachedResponse = (ContentCachingResponseWrapper) response;
		// For a cached body of 120 bytes, paramSize becomes "120".
		byte[] content = cachedResponse.getContentAsByteArray();
		int responseSize = content.length;
		return responseSize;
	}

	private String getParams(HttpServletRequest request) {
        StringBuffer requestBody = new StringBuffer();

        try {
        	// 优先使用参数解析的方式，无参数时再读取POST/PUT的请求体
        	Map<String, String[]> parameterMap = request.getParameterMap();

        	if (parameterMap != null && !parameterMap.isEmpty()) {
        		// A query a=1&b=2 is written as {"a":["1"],"b":["2"]}, since every parameter maps
        		// to an array of values.
        		ObjectMapper objectMapper = new ObjectMapper();
        		requestBody.append(objectMapper.writeValueAsString(parameterMap));
        	}else if (("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod()))
        			&& WebUtils.getNativeRequest(request, DWRequestWrapper.class) != null)
            {
                // Only a body that the request keeps (DWRequestWrapper, as StandardHeaderFilter gives
                // the gateway's paths) is read, so the handler can still read it after this.
                BufferedReader reader = request.getReader();
                String line;
                while ((line = reader.readLine()) != null)
                {
                	// Lines are trimmed and joined with no separator, so "{ " followed by "
                	// \"a\":1}" becomes {"a":1}.
                	requestBody.append(line.trim());
                }
            }
        }
        catch (Exception e)
        {
            // Whatever was appended before the failure is still returned.
            logger.warn("入参解析异常");
        }

        return requestBody.toString();
    }

	private String getResponseBody(HttpServletResponse response) throws IOException {
		if (!(response instanceof ContentCachingResponseWrapper)) {
			return "";
		}
		ContentCachingResponseWrapper cachedResponse = (ContentCachingResponseWrapper) response;
		byte[] content = cachedResponse.getContentAsByteArray();
		// The cached bytes are decoded with the response's own character encoding, not the
		// platform default.
		String responseBody = new String(content, cachedResponse.getCharacterEncoding());// 取决于响应内容的编码
		return responseBody;
	}
}
