/*
 * Sends one HTTP POST through the shared pooled client and returns its status and body.
 * submitRequest wraps the request body in an in-memory entity and copies the headers. It then runs
 * DWRestfulContainerFuse through DWFuseExecutor under the outbound configuration
 * "restfulContainer", attaching a Prometheus CollectorRegistry when the Spring context provides
 * one. Start and end times, the response body and the status are gathered in an
 * HttpRequestLogModel that HttpRequestLogger writes after the call. If the executor throws,
 * nothing is logged.
 */
package com.drarenor.app.http;

import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;

import io.prometheus.client.CollectorRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.AbstractHttpEntity;
import org.apache.hc.core5.util.Args;
import org.springframework.context.ApplicationContext;

/**
 * 客户端httppost请求方式
 * 
 *
 */
public class HttpRequester {

	private static Log log = LogFactory.getLog(HttpRequester.class);
	
    /**
     * <p>发送http post请求</p>
     * @param requestModel RequestModel
     * @return ResponseModel
     * @throws Exception Exception
     */
	public static HttpResponseModel submitRequest(HttpRequestModel requestModel) throws Exception{

		HttpRequestLogModel logModel = new HttpRequestLogModel();
		logModel.setUrl(requestModel.getUrl());
		logModel.setRequestHeader(requestModel.getRequestHeader());
		logModel.setRequestBody(requestModel.getRequestBody());

		// The model's timeouts and pool size count only on the first call, when the shared client
		// is built.
		CloseableHttpClient httpClient = HttpConnectionManager.getHttpClient(requestModel);
		HttpPost httpPost = new HttpPost(requestModel.getUrl());
		
		// A null body is rejected with IllegalArgumentException before the entity is created, so
		// getBytes below never sees null.
		Args.notNull(requestModel.getRequestBody(), "Source string");
		// The content type and encoding only label the entity, and the bytes are always UTF-8; the
		// length counts bytes, so a body of "é" has length 2.
		AbstractHttpEntity entity = new AbstractHttpEntity(requestModel.getContentType(), requestModel.getEncode(), false) {

		    private final byte[] content = requestModel.getRequestBody().getBytes("UTF-8");

		    @Override
		    public final boolean isRepeatable() {
		        return true;
		    }

		    @Override
		    public final long getContentLength() {
		        return content.length;
		    }

		    @Override
		    public final InputStream getContent() throws IOException {
		        return new ByteArrayInputStream(content);
		    }

		    @Override
		    public final void writeTo(final OutputStream outStream) throws IOException {
		        Args.notNull(outStream, "Output stream");
		        outStream.write(content);
		        outStream.flush();
		    }

		    @Override
		    public final boolean isStreaming() {
		        return false;
		    }

		    @Override
		    public final void close() throws IOException {}

		};
		httpPost.setEntity(entity);
		
		for(Map.Entry<String, String> header : requestModel.getRequestHeader().entrySet()) {
			httpPost.addHeader(header.getKey(), header.getValue());
		}
		logModel.setStartTime(LocalDateTime.now());
        OutboundConfig outboundConfig = getOutboundConfig();
        CollectorRegistry collectorRegistry = null;
        // A missing Spring context or bean leaves the registry null; the failure is logged only at
        // debug level and the request still goes out.
        try {
            ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[DWRestfulContainer] collectorRegistry: " + e.getMessage());
            log.debug("[DWRestfulContainer] collectorRegistry: " + stackTrace);
        }
        outboundConfig.setCollectorRegistry(collectorRegistry);
        DWRestfulContainerFuse restfulContainerFuse = new DWRestfulContainerFuse();
        DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("client", httpClient);
        fuseParameter.set("post", httpPost);
        DWFuseReturnResponse<HttpResponseModel> fuseReturn = new DWFuseReturnResponse<>(new HttpResponseModel(-1, ""));
        DWFuseOption option = DWFuseOption.getDefaultOption();
        option.setAutoFuseHttpStatusCode(false);
        log.debug("[DWRestfulContainer] option: " + option);
        // If the executor throws, the exchange never reaches HttpRequestLogger.
        fuseReturn = DWFuseExecutor.execute(restfulContainerFuse, fuseParameter, outboundConfig, option);
        HttpResponseModel response = fuseReturn.getResponse();
        String responseBody = response.getResponseBody();
        int httpStatusCode = response.getHttpStatusCode();
        logModel.setEndTime(LocalDateTime.now());
        logModel.setResponseBody(responseBody);
        logModel.setHttpStatusCode(httpStatusCode);
        HttpRequestLogger.log(logModel);
        // The caller gets a fresh model that holds only the status and body.
        HttpResponseModel responseModel = new HttpResponseModel(httpStatusCode, responseBody);
        
		return responseModel;
	}

    private static OutboundConfig getOutboundConfig() {
        // A new OutboundConfig is created for this fixed key on every request, and submitRequest
        // then sets the registry on it.
        String key = "restfulContainer";
        OutboundConfig outboundConfig = OutboundConfig.create(key);
        return outboundConfig;
    }
	
}
