/*
 * Sends a prepared HttpPost through one shared HTTP client and turns the response into a
 * JSONObject. The JSONObject holds the digi- prefixed headers, the body text and the status code.
 * For statuses 429, 502, 503 and 504 it throws DWServerErrorException instead, so the fuse layer
 * can react. The client is chosen once, when the class loads, from the
 * dwLegacyEaiHttpClientEnabled environment variable. On the legacy path, a pooled connection
 * manager is shared with a background IdleConnectionMonitorThread that prunes its connections
 * every five seconds. Callers must put the request under the key httpPost in the fuse parameter.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DWEAIHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

public class DWEAIFuse implements DWReturnFuse<JSONObject> {

	/**
	 * 呼叫端取值 key
	 */
	public static final String KEY_RESPONSE_HTTP_STATUS = "eai-response-http-status";

	/**
	 * The Constant log.
	 */
	private static Log log = LogFactory.getLog(DWEAIFuse.class);

	private static CloseableHttpClient httpClient;

	static {
		String dwLegacyEaiHttpClientEnabled = System.getenv().get("dwLegacyEaiHttpClientEnabled");

		// parseBoolean is true only for "true" in any letter case, so an unset variable (null) or
		// any other value selects DWEAIHttpClient.
		if (Boolean.parseBoolean(dwLegacyEaiHttpClientEnabled)) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
			// The total and per-route limits are both 500, so requests to a single host may take
			// the whole pool.
			manager.setMaxTotal(500);
			manager.setDefaultMaxPerRoute(500);
			
	        httpClient = HttpClients.custom().setConnectionManager(manager).build();
			
	        // The monitor works on the same manager the client borrows from, so its pruning closes
	        // connections this client would otherwise reuse.
	        IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(manager);
	        monitor.start();
		} else {
			httpClient = DWEAIHttpClient.create("DWEAIFuse", null, null);
		}
	}

	@Override
	public JSONObject execute(DWFuseParameter fuseParameter) throws Exception {
		// The request must be stored in the parameter under httpPost as an HttpPost instance.
		HttpPost httpPost = (HttpPost)fuseParameter.get("httpPost");

		JSONObject responseJo = new JSONObject();

		String result = "";
		int statusCode = -1;

		try (
				CloseableHttpResponse response = httpClient.execute(httpPost);
		) {

			// Gets the HTTP Response HEADER and converts it to JSON Object.
			JSONObject headerJo = new JSONObject();
			List<Header> headers = Arrays.asList(response.getAllHeaders());
			for (Header header : headers) {
				// Header names are compared and kept in lower case, as a server may send them in
				// any case.
				String headerName = header.getName().toLowerCase();
				// Only headers starting with digi- are kept. For example, "Digi-Message"
				// lowercases to digi-message and is Base64-decoded as UTF-8 text, while
				// Content-Type is dropped.
				if (headerName.startsWith("digi-")) {
					if ("digi-message".equals(headerName)) { // DIGI-MESSAGE 進行 Base64 解碼
						headerJo.put(headerName , new String(Base64.getDecoder().decode(header.getValue()), StandardCharsets.UTF_8));
					} else {
						headerJo.put(headerName , header.getValue());
					}
				}
			}
			responseJo.put("headers", headerJo);

			// body
			// Gets the HTTP Response BODY as a string.
			InputStream  content = response.getEntity() == null ? null : response.getEntity().getContent();

			// With no entity, the method returns before the status is read. The result then has an
			// empty messageBody, no status entry, and no check for the fuse statuses.
			if(content == null){
				responseJo.put("messageBody", "");
				return responseJo;
			}

			// 設定固定 encoding 預防有使用到本地端的 locale 進而發生亂碼資料
			InputStreamReader  inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);

			try(BufferedReader  bufferedReader  = new   BufferedReader(  inputStreamReader );){

				StringBuffer   stringBufferOfData   = new   StringBuffer("");

				String   readLineData     =   "";

				// readLine drops line terminators, so a body of "a\nb" is stored as "ab".
				while(( readLineData= bufferedReader.readLine() )!= null){

					stringBufferOfData.append(readLineData);
				}

				result = stringBufferOfData.toString();
				responseJo.put("messageBody", result);
			}

			statusCode = response.getStatusLine().getStatusCode();

			// Only these four statuses throw; any other, including 500, is returned under
			// KEY_RESPONSE_HTTP_STATUS. The body is read before this check so it can be logged and
			// carried in the exception.
			if (statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504) {
				//can do fuse
				log.warn("[DWEAIFuse] HTTP Status Code: " + statusCode + ", result: " + sanitize(result));
				throw new DWServerErrorException(statusCode, result);
			}

			//設定回應的 HTTP status code 給呼叫端取出
			responseJo.put(KEY_RESPONSE_HTTP_STATUS, statusCode);
		} catch (Exception e) {
			throw e;
		}

		return responseJo;
	}

	/**
	 * sanitize
	 * @param input Object
	 * @return String
	 */
	private String sanitize(Object input) {
		// Strips CR and LF so a response body cannot split one log entry into several; a null
		// input gives "".
		String rtn = input == null ? "" : input.toString().replaceAll("[\r\n]", "");
		return rtn;
	}

	/**
	 * idle connect check thread
	 */
	public static class IdleConnectionMonitorThread  extends  Thread {

		private final HttpClientConnectionManager manager;
		/**
		 * The flag is volatile so the loop sees a value set by shutdown from another thread.
		 */
		private volatile boolean shutdown;

		public  IdleConnectionMonitorThread (HttpClientConnectionManager manager) {
			this.manager =  manager ;
		}

		@Override
		public  void  run() {

			try  {

				while  ( ! shutdown) {
					synchronized  (this) {

						// wait releases this monitor and returns after five seconds or when
						// shutdown calls notifyAll, so shutdown takes effect without waiting out
						// the interval.
						wait( 5000L );
						manager.closeExpiredConnections();

						//desc: 關閉空閒超過設定時間的連線
						EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean("eaiConfigProvider");
						long maxIdleTime = configProvider.getHttpClientConnectionMaxIdleTime();
						manager.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
					}
				}
			} catch(InterruptedException ex) {
				log.warn("Interrupted!", ex);
				// Restores the interrupt flag, then sets the shutdown flag so the thread is marked
				// as stopped.
				Thread.currentThread().interrupt();
				shutdown();
			}
		}

		public  void  shutdown() {
			shutdown =  true ;
			synchronized  (this) {
				notifyAll();
			}
		}
	}	
}
