/*
 * Posts JSON to a remote service over one shared pooled HTTP client and returns the response body
 * as text. The static block builds the pool once when the class loads and starts a background
 * thread that prunes stale connections every five seconds. httpInvoke borrows connections from
 * that pool for each call and adds the token from the service context as a header.
 */
package com.drarenor.app.persistconn.util;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 執行呼叫DAP的服務 的工具類別，含連接池處理。
 */
public class DapHttpRequestUtil{
	    //串接時使用的共同資訊。
	    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
	    //連接池
	    private static CloseableHttpClient httpClient; 
	    static {
	        // The pool allows 500 connections in total and 500 to one host, so a single route can
	        // use the whole pool.
	        PoolingHttpClientConnectionManager pollConnManager = new PoolingHttpClientConnectionManager();
	        pollConnManager.setMaxTotal(500); // 設置最大連接數
	        pollConnManager.setDefaultMaxPerRoute(500); // 設置單個路由的連接數
	        httpClient = HttpClients.custom().setConnectionManager(pollConnManager).build();
	        
	        IdleConnectionMonitorThread idleConnectionMonitorThread = new IdleConnectionMonitorThread(pollConnManager);
	        idleConnectionMonitorThread.start();
	    }
	    
	    public String httpInvoke(String url, Map<String, Object> parameters) throws Exception{
	        // The token is read from DWServiceContext at call time, so each request carries the
	        // token current for that call.
	        String token = DWServiceContext.getContext().getToken();
	        HttpPost httpPost = new HttpPost(url);
	        //發送資料的設定
	        httpPost.addHeader("Content-Type", CONTENT_TYPE);
	        httpPost.addHeader("token", token);
	        // Serialization uses the map's runtime class; a null map throws here before any
	        // request is sent.
	        String jsonString = DWGsonProvider.getGson().toJson(parameters,parameters.getClass());
	        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
	        //放入參數
	        httpPost.setEntity(stringEntity);
	        String result = "";
	        
	        //這邊用連接池
	        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
	            InputStream in = httpResponse.getEntity().getContent();
	            // A response with no content yields the empty string.
	            if (in == null) {
	            	return result;
	            }
	            
	            InputStreamReader inputStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
	            try (BufferedReader br = new BufferedReader(inputStreamReader)) {
	                StringBuffer sb = new StringBuffer("");
	                String str = "";
	                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
	                while ((str = br.readLine()) != null) {
	                	sb.append(str);
	                }
	                result = sb.toString();
	            }
	        }
	        return result;
	    }
	    
	    /**
	     * 監聽連接池使用狀況，自動關閉無效Connection
	     */
	    private static class IdleConnectionMonitorThread extends Thread{

	        private final HttpClientConnectionManager connMgr;
	        private volatile boolean shutdown;

	        public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr){
	            super();
	            this.connMgr = connMgr;
	        }

	        @Override
	        public void run() {
	            try {
	                // The flag is volatile and checked each round; shutdown() sets it and
	                // notifyAll wakes the wait early, so the thread ends without sitting out the
	                // five seconds.
	                while (!shutdown) {
	                    synchronized (this) {
	                        wait(5000); // 每五秒檢查一次
	                        // 關閉失效的連接
	                        connMgr.closeExpiredConnections();
	                        // 關閉60秒內不活動的連接
	                        connMgr.closeIdleConnections(60, TimeUnit.SECONDS);
	                    }
	                }
	            } catch (InterruptedException ex) {
	                // terminate
	                shutdown();
	            }
	        }

	        public void shutdown() {
	            shutdown = true;
	            synchronized (this) {
	                notifyAll();
	            }
	        }
	    }
}
