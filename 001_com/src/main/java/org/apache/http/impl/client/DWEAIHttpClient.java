/*
 * Wraps two Apache HTTP clients behind one CloseableHttpClient. The primary client uses a pooled
 * manager with connection reuse, and the retry client uses its own pool with reuse disabled.
 * doExecute sends the first attempt through the primary client. When an IOException is judged
 * retriable by the inner handler, it backs off and sends later attempts through the retry client.
 * Builders come from reflectively loaded load-balance classes when a route planner and wrapper
 * factory are given, and from the plain default builder otherwise. A monitor thread prunes stale
 * connections in the primary pool.
 */
package org.apache.http.impl.client;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.context.DWLoadBalanceUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class DWEAIHttpClient extends CloseableHttpClient{

	private static Log log = LogFactory.getLog(DWEAIHttpClient.class);
	private String name;
	private CloseableHttpClient primaryHttpClient;
	private CloseableHttpClient retryHttpClient;

	/**
	 * Only when both arguments are non-null does it load the two classes by name, call the static
	 * create with the factory's wrapper, and attach the route planner. Any reflective failure is
	 * logged and falls through to a plain builder without that route planner.
	 */
	public static HttpClientBuilder getHttpClientBuid(HttpRoutePlanner dwReReouteRoutePlanner ,
			Object dwDefaultMainExecWrapperFactory) {
		
		if((null != dwDefaultMainExecWrapperFactory) && (null != dwReReouteRoutePlanner)) {
			try {					
				Class dwHttpClientBuildClass = Class.forName("com.drarenor.loadbalance.client.httpclient.DWHttpClientBuild");
				Class dwMainExecWrapperClass = Class.forName("com.drarenor.loadbalance.client.httpclient.DWMainExecWrapper");
				Method dwHttpClientBuildCreateMehod =dwHttpClientBuildClass.getMethod("create",dwMainExecWrapperClass);
				// getDeclaredMethod finds only a method declared on the factory's own class, not
				// one it inherits.
				Method getWrapper = dwDefaultMainExecWrapperFactory.getClass().getDeclaredMethod("getWrapper");
				Object dwMainExecWrapper = getWrapper.invoke(dwDefaultMainExecWrapperFactory);
				
				HttpClientBuilder httpclientBuild = (HttpClientBuilder)dwHttpClientBuildCreateMehod.invoke(null,dwMainExecWrapper);
				return  httpclientBuild.setRoutePlanner(dwReReouteRoutePlanner);
				
			}catch(Exception e) {
				log.error("getHttpClientBuid for eai callback loadbalance fail ",e);
			}
		}
		
		return HttpClients.custom();
	}
	

	public static CloseableHttpClient create(String name,HttpRoutePlanner dHIRoutePlanner,Object dwDefaultMainExecWrapperFactory) {

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(500);
		cm.setDefaultMaxPerRoute(500);

		// One instance serves both clients. Its inner retry allows three attempts and never
		// resends a request already sent.
		DEFAULT_HTTP_REQUEST_RETRY_HANDLER retryHandler = new DEFAULT_HTTP_REQUEST_RETRY_HANDLER();

		CloseableHttpClient httpClient = getHttpClientBuid(dHIRoutePlanner,dwDefaultMainExecWrapperFactory)
				.setConnectionManager(cm) // 连接池
				.setRetryHandler(retryHandler)
				.build();

		// 启动线程定时清理过期连接池
		IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(cm);
		// The monitor is started for the primary pool only; retryCm gets no idle cleanup thread.
		monitor.start();

		PoolingHttpClientConnectionManager retryCm = new PoolingHttpClientConnectionManager();
		retryCm.setMaxTotal(500);
		retryCm.setDefaultMaxPerRoute(500);
		CloseableHttpClient retryHttpClient = getHttpClientBuid(dHIRoutePlanner,dwDefaultMainExecWrapperFactory)
				.setConnectionReuseStrategy(new NoConnectionReuseStrategy()) // 禁止连接重用
				.setRetryHandler(retryHandler)
				.setConnectionManager(retryCm)
				.build();
		return new DWEAIHttpClient(name, httpClient, retryHttpClient);
	}

	private DWEAIHttpRequestRetryHandler outerRetryHandler = new DWEAIHttpRequestRetryHandler();

	private DWEAIHttpClient(String name, CloseableHttpClient primaryHttpClient,CloseableHttpClient retryHttpClient) {
		if (name == null) {
			name = "Unknown-DWEAIHttpClient";
		}
		this.name = name;
		this.primaryHttpClient = primaryHttpClient;
		this.retryHttpClient = retryHttpClient;
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext httpContext)
			throws IOException, ClientProtocolException {

		// Trace for repeated connection resets: attempt 1 uses the primary client and fails, then
		// the handler sleeps 2000 ms; attempts 2 and 3 use the retry client after sleeps of 4000
		// ms and 6000 ms. When attempt 4 fails, count 4 exceeds 3 and the exception is thrown.
		// That gives at most four attempts in total.
		Integer execCount = 1;
		while(true) {
			try {

				if(execCount.intValue() == 1) {
					// doExecute is protected, so it can be called here because this class sits in
					// the same package as CloseableHttpClient.
					return primaryHttpClient.doExecute(target, request, httpContext);
				}
				else {
					//httpContext restore
					if(httpContext != null) {
						// Load-balance settings in the context are restored before each retry, so
						// the retry client starts from the same routing state.
						DWLoadBalanceUtils.restoreSetting(httpContext);
					}

					log.warn(name + " - retryHttpClient ready to execute...");
					return retryHttpClient.execute(target, request, httpContext);
				}

			}catch(IOException exception) {

				if(outerRetryHandler.retryRequest(exception, execCount, httpContext)) {

					if (this.log.isInfoEnabled()) {
	                    this.log.info(name + " - I/O exception ("
	                            + exception.getClass().getName()
	                            + ") caught when processing request to "
	                            + target.toString()
	                            + ": "
	                            + exception.getMessage());
	                }

	                if (this.log.isDebugEnabled()) {
	                    this.log.debug(name + " - " + exception.getMessage(), exception);
	                }

				}else {
					// Any IOException the handler rejects, and any that exhausts the count,
					// propagates to the caller unchanged.
					throw exception;
				}

			}


			execCount ++;
		}
	}


	/**
	 * The list passed to DefaultHttpRequestRetryHandler holds the exception classes it will never
	 * retry. The count of 3 and the false flag (no retry of already-sent requests) apply to each
	 * underlying client.
	 */
	private static class DEFAULT_HTTP_REQUEST_RETRY_HANDLER extends DefaultHttpRequestRetryHandler{
		private DEFAULT_HTTP_REQUEST_RETRY_HANDLER() {
			super(
					3,
					false,
					Arrays
                    .asList(new Class[] {
                        InterruptedIOException.class,
                        ConnectException.class,
                        SSLException.class,
                        NoHttpResponseException.class}));

		}
	}

	private class DWEAIHttpRequestRetryHandler implements HttpRequestRetryHandler{

		private int maxRetries = 3;

		public boolean retryRequest(IOException exception,int executionCount,
				HttpContext httpContext) {

			boolean retry = false;
			String errorMessage = exception.getMessage();
			if(errorMessage == null) {
				errorMessage = "null";
			}

			// Because && binds tighter than ||, a retry happens for a SocketException whose
			// message mentions "connection reset", or for any NoHttpResponseException. The
			// null-message fallback keeps toLowerCase from failing.
			if((exception instanceof SocketException) && errorMessage.toLowerCase().contains("connection reset")
					|| (exception instanceof NoHttpResponseException)) {
				retry = true;
				log.warn(name + " - Retry attempt: " + executionCount);

				if (executionCount > maxRetries) {
			        log.warn("Maximum retries" + maxRetries + " reached. Exiting.");
			        retry = false;
			    }else {
			    	// The backoff grows linearly: executionCount 1, 2 and 3 give 2000, 4000 and
			    	// 6000 ms.
			    	long backOff = 2000L * (executionCount);
				    log.warn(name + " - backoff: " + backOff);
				    try {
				        Thread.sleep(backOff);
				    } catch (InterruptedException e) {
				        //nothing
				    }
			    }


			}


			return retry;
		}

	}


	private boolean canRetry(Integer executionCount) {
		int maxRetries = 3;

	    // Incrementing the boxed parameter rebinds only the local variable. An input of 1 logs
	    // attempt 2 and sleeps 4000 ms, while an input of 3 returns false.
	    executionCount++;
	    log.warn("Retry attempt: " + executionCount);
	    if (executionCount > maxRetries) {
	        log.warn("Maximum retries reached. Exiting.");
	        return false;
	    }
	    long backOff = 2000L * (executionCount);
	    log.warn("backoff: " + backOff);
	    try {
	        Thread.sleep(backOff);
	    } catch (InterruptedException e) {
	        //nothing
	    }

	    return true;
	}


	/**
	 * The connection manager, params and close all delegate only to the primary client.
	 */
	@Override
	public ClientConnectionManager getConnectionManager() {
		return primaryHttpClient.getConnectionManager();
	}

	@Override
	public void close() throws IOException {
		primaryHttpClient.close();

	}

	@Override
	public HttpParams getParams() {
		return primaryHttpClient.getParams();
	}


	/**
	 * Wakes every five seconds, or as soon as shutdown notifies it. It then closes expired
	 * connections and connections idle longer than the configured time. After a shutdown wake-up,
	 * one more cleanup pass runs before the loop sees the flag.
	 */
	public static class IdleConnectionMonitorThread extends Thread {

		private final HttpClientConnectionManager manager;
		private volatile boolean shutdown;

		public IdleConnectionMonitorThread(HttpClientConnectionManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			try {
				while (!shutdown) {
					synchronized (this) {
						wait(5000); // 每5秒检查一次
						// 关闭过期连接
						manager.closeExpiredConnections();
						// The config bean is fetched on every cycle, so a changed idle limit
						// applies from the next pass onward.
						EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean("eaiConfigProvider");
						long maxIdleTime = configProvider.getHttpClientConnectionMaxIdleTime();
						// 关闭空闲超过 maxIdleTime 毫秒的连接
						manager.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
					}
				}
			} catch (InterruptedException ex) {
				log.warn("Interrupted!", ex);
				// The interrupt flag is restored after InterruptedException cleared it, so code
				// further up the thread can still see the interruption.
				Thread.currentThread().interrupt();// 重新设置一次中断标记
				shutdown();
			}
		}

		public void shutdown() {
			// The flag is set before notifyAll, so the woken loop sees it and exits after its
			// current pass.
			shutdown = true;
			synchronized (this) {
				notifyAll();
			}
		}

	}

}
