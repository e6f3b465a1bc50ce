/*
 * Servlet filter that hands each request to a middle-layer endpoint and then rewrites what that
 * endpoint produced. doFilter wraps the request and response and builds a DWRequest. The
 * subclass's onRequest then chooses module, service, method, parameter and profile, and the call
 * is forwarded to /restful/middlelayer/{module}/{service}/{method} through the wrappers. A 2xx
 * status afterwards sends the captured output to onResponse, while any other status parses it as
 * JSON and either formats a text message or rebuilds a Throwable for onException. The resulting
 * DWMiddleLayerResponse sets charset, content type, status, headers and body, and any exception is
 * logged and answered with 500 when still possible.
 */
package com.drarenor.app.service;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public abstract class DWFilter extends DWFilterUtils implements Filter{
	private static Log log= LogFactory.getLog(DWFilter.class);
	/**
	 * onRequest runs once per request before the forward; afterwards at most one of onResponse or
	 * onException runs, chosen by the forwarded status.
	 */
	protected abstract DWMiddleLayerRequest onRequest(DWRequest dwRequest) throws Exception;
	protected abstract DWMiddleLayerResponse onResponse(DWResponse dwResponse) throws Exception;
	protected abstract DWMiddleLayerResponse onException(DWResponse dwResponse, Throwable exception)  throws Exception;
	@Override
	public void destroy() {	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		try{
			HttpServletRequest request=(HttpServletRequest) servletRequest;
			// This wrapper receives the extra parameters in invoke and is the object forwarded, so
			// the target sees them.
			ContentCachingRequest contentCachingRequest=new ContentCachingRequest(request);
			HttpServletResponse response=(HttpServletResponse) servletResponse;
			ContentCachingResponse contentCachingResponse=new ContentCachingResponse(response);

			DWRequest DWRequest=generateDWRequest(contentCachingRequest);

			DWMiddleLayerRequest middleLayerRequest=onRequest(DWRequest);
			invoke(middleLayerRequest, contentCachingRequest, contentCachingResponse);

			// The wrapper's output stream, which the forwarded target wrote through, becomes the
			// execution result.
			DWResponse DWResponse=generateDWResponse(contentCachingResponse,response);

			// Read after the forward, so this is the status the endpoint set; it picks the branch
			// in generateDWMiddleLayerResponse and is the fallback status below.
			int originalStatus=response.getStatus();

			DWMiddleLayerResponse middleLayerResponse=generateDWMiddleLayerResponse(DWResponse,originalStatus);

			String charset=middleLayerResponse.getCharset();
			String contentType=middleLayerResponse.getContentType();
			Map<String,String> externalHeaderMap=middleLayerResponse.getExternalHeaderMap();
			int status=middleLayerResponse.getStatus();
			String result=middleLayerResponse.getResult();


			// Encoding is set before getWriter, because the servlet API ignores
			// setCharacterEncoding once the writer has been obtained.
			servletResponse.setCharacterEncoding(charset);
			PrintWriter printWriter=servletResponse.getWriter();
			contentCachingResponse.setContentType(contentType);

			// A status of 0 from the hook means keep the forwarded status.
			if(status==0){
				contentCachingResponse.setStatus(originalStatus);
			}else{
				contentCachingResponse.setStatus(status);
			}

			Set<String> keys=externalHeaderMap.keySet();
			for(String key:keys){
				contentCachingResponse.setHeader(key, externalHeaderMap.get(key));
			}

			CharArrayWriter charArrayWriter=new CharArrayWriter();
			charArrayWriter.write(result);

			// Content-Length counts bytes in the response encoding, not characters: in UTF-8, é is
			// one char but two bytes.
			servletResponse.setContentLength(charArrayWriter.toString().getBytes(servletResponse.getCharacterEncoding()).length);
			printWriter.write(charArrayWriter.toString());
			printWriter.close();
		}catch(Exception e){
			log.warn("DWFilter doFilter failed!", e);
			// sendError throws IllegalStateException on a committed response, so it is tried only
			// while nothing has been sent.
			if(!servletResponse.isCommitted()){
				((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {}

	private void invoke(DWMiddleLayerRequest middleLayerRequest,ContentCachingRequest request,ContentCachingResponse response) throws Exception{
		String moduleName=middleLayerRequest.getModuleName();
		String serviceName=middleLayerRequest.getServiceName();
		String methodName=middleLayerRequest.getMethodName();
		String parameter=middleLayerRequest.getParameter();
		Map<String,Object> profile=middleLayerRequest.getProfile();

		// The profile becomes a flat JSON object with every value quoted through string
		// concatenation, e.g. {a=1, b=x} gives {"a":"1","b":"x"} in map iteration order; an empty
		// profile yields {}.
		StringBuilder profileJsonStringBuilder=new StringBuilder();
		Set<String> keys=profile.keySet();
		for(String key:keys){
			profileJsonStringBuilder.append(",");
			profileJsonStringBuilder.append("\""+key+"\"");
			profileJsonStringBuilder.append(":");
			profileJsonStringBuilder.append("\""+profile.get(key)+"\"");
		}

		String profileJsonString=profileJsonStringBuilder.toString();
		if(profileJsonString.length()!=0){
			// Every entry starts with a comma, so dropping the first one leaves only separators
			// between entries.
			profileJsonString=profileJsonString.replaceFirst(",", "");
		}

		profileJsonString="{"+profileJsonString+"}";

		request.addParameter("parameter", new String[] {parameter});
		request.addParameter("profileJsonString", new String[] {profileJsonString});

		StringBuilder urlStringBuilder=new StringBuilder();
		urlStringBuilder.append("/restful");
		urlStringBuilder.append("/middlelayer");
		urlStringBuilder.append("/"+moduleName);
		urlStringBuilder.append("/"+serviceName);
		urlStringBuilder.append("/"+methodName);

		// Example: module m, service s and method f forward to /restful/middlelayer/m/s/f; a null
		// name becomes the text null.
		request.getRequestDispatcher(urlStringBuilder.toString()).forward(request, response);
	}

	private DWRequest generateDWRequest(ContentCachingRequest contentCachingRequest) throws Exception{
		Map<String,Object> requestHeaderMap=new HashMap<>();
		String requestBody="";
		String requestUrl="";

		Enumeration<String> headerNames=contentCachingRequest.getHeaderNames();
		while(headerNames.hasMoreElements()){
			String headerName=headerNames.nextElement();
			// For a repeated header, getHeader returns only its first value.
			requestHeaderMap.put(headerName, contentCachingRequest.getHeader(headerName));
		}

		StringWriter stringWriter=new StringWriter();
		// The body is decoded as UTF-8 whatever charset the request declares.
		copyInputStream(contentCachingRequest.getInputStream(),stringWriter,"UTF-8");
		requestBody=stringWriter.toString();

		requestUrl=contentCachingRequest.getRequestURI();

		return new DWRequest(requestHeaderMap, requestBody, requestUrl);
	}

	private DWResponse generateDWResponse(ContentCachingResponse contentCachingResponse,HttpServletResponse response) throws Exception{
		OutputStream executeResult=contentCachingResponse.getOutputStream();
		int originalStatus=response.getStatus();
		return new DWResponse(executeResult,originalStatus);
	}

	private DWMiddleLayerResponse generateDWMiddleLayerResponse(DWResponse dwResponse,int originalStatus) throws Exception{
		DWMiddleLayerResponse middleLayerResponse=null;
		if(200<=originalStatus&&originalStatus<300){
			middleLayerResponse=onResponse(dwResponse);
		}else{

			Map<?, ?> jsonMap=parseJson(dwResponse.getExecuteResultAsString());
			// Boolean.valueOf(String) is true only for "true" ignoring case, so a missing key
			// gives false.
			Boolean isDWException=Boolean.valueOf((String)jsonMap.get("isDWException"));

			if(isDWException){
				String errorMessage=(String)jsonMap.get("errorMessage");
				String stackTraceString=(String)jsonMap.get("stackTraceString");
				StringBuilder DWExceptionMessage=new StringBuilder();
				DWExceptionMessage.append("錯誤信息: ").append(errorMessage);
				DWExceptionMessage.append(System.lineSeparator());
				DWExceptionMessage.append("錯誤堆疊: ").append(stackTraceString);
				middleLayerResponse=new DWMiddleLayerResponse("text/csv", DWExceptionMessage.toString());
			}else{
				String exceptionByteArrayString=(String) jsonMap.get("exceptionByteArrayString");
				// Drops the first and last character and parses the rest as comma-separated signed
				// bytes, e.g. "[1, -2]" gives {1, -2}; "[]" leaves an empty string whose parse
				// throws NumberFormatException, which doFilter turns into a 500.
				exceptionByteArrayString=exceptionByteArrayString.substring(1, exceptionByteArrayString.length()-1);
				String[] exceptionByteArrayStringArray=exceptionByteArrayString.split(",");
				byte[] exceptionByteArray=new byte[exceptionByteArrayStringArray.length];
				for(int i=0;i<exceptionByteArray.length;i++){
					exceptionByteArray[i]=Byte.parseByte(exceptionByteArrayStringArray[i].trim());
				}
				ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(exceptionByteArray);
				ObjectInput objectInput=new ObjectInputStream(byteArrayInputStream);
				// Java deserialization rebuilds the object, and the cast below throws
				// ClassCastException unless it is a Throwable.
				Object exception=objectInput.readObject();
				objectInput.close();
				middleLayerResponse=onException(dwResponse,(Throwable)exception);
			}
		}
		return middleLayerResponse;
	}
}
