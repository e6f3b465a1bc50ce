/*
 * Holds one process-wide pooled HTTP client, built on first use from the settings of whichever
 * HttpRequestModel arrives first. While that client exists, the timeouts and pool sizes of later
 * models have no effect. All timeouts are read as seconds, so a connection timeout of 5 means 5 s.
 */
package com.drarenor.app.http;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;

/**
 * 
 * 运用连接池管理客户端请求链接，在不创建和销毁http链接的基础上提升性能
 * 
 *
 */
public class HttpConnectionManager {

	public static CloseableHttpClient httpClient;
	
	//初始化超时时间、连接池个数、并设置连接池
	public static synchronized void init(HttpRequestModel requestModel) {
		// Checking for null again inside the synchronized method stops two threads that both saw
		// null in getHttpClient from each building a client.
		if(httpClient == null) {
			
			ConnectionConfig connectionConfig = ConnectionConfig.custom()
	                .setConnectTimeout(requestModel.getConnectionTimeout(), TimeUnit.SECONDS)
	                .build();
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
			//设置每个路由的最大连接数
			connectionManager.setDefaultMaxPerRoute(requestModel.getMaxTotalConnections());
			//设置连接池最大连接数
			connectionManager.setMaxTotal(requestModel.getMaxTotalConnections());
			connectionManager.setDefaultConnectionConfig(connectionConfig);
			
			RequestConfig requestConfig = RequestConfig.custom()
					.setResponseTimeout(requestModel.getSoTimeout(), TimeUnit.SECONDS)
					.setConnectionRequestTimeout(requestModel.getConnectionPoolRequestTimeout(), TimeUnit.SECONDS)
					.build();


			//设置请求requestConfig
			HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(requestConfig)
	                .setConnectionManager(connectionManager);
			
			//创建httpclient对象
			httpClient = builder.build();
			
		}
	}
	
	public static CloseableHttpClient getHttpClient(HttpRequestModel requestModel) {
		if(httpClient == null) {
			init(requestModel);
		}
		return httpClient;
	}
	
}
