/*
 * Lazily creates one shared instance that POSTs to the configured base URL plus "/CROSS/RESTful/"
 * plus a service name, and returns the response body as text. All instances share one pooled HTTP
 * client, with up to 200 connections. The URL is read at each request, so setEaiUrl must run
 * before any call; otherwise the request path starts with "null".
 */
package com.drarenor.gateway.service.eai;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class EaiService {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EaiService instance;
    private static CloseableHttpClient httpClient;
    private static String eaiUrl;

    public static void setEaiUrl(String eaiUrl){
        EaiService.eaiUrl = eaiUrl;
    }

    public static EaiService getInstance() {
        if (instance == null) {
            synchronized (EaiService.class) {
                if (instance == null) {
                    // The client is built before instance is assigned, so any thread that sees a
                    // non-null instance also finds httpClient set.
                    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
                    cm.setMaxTotal(200);
                    httpClient = HttpClients.custom().setConnectionManager(cm).build();
                    instance = new EaiService();
                }
            }
        }
        return instance;
    }

    public String getProdList(String url) throws Exception {
        return execute("getProdList");
    }

    public String getProd(String url) throws Exception {
        return execute("getProd");
    }

    public String getSrv(String url) throws Exception {
        return "";
    }

    /**
     * Each line read is followed by the platform line separator. For a body "a\nb", the result is
     * "a" + separator + "b" + separator. The reader uses the platform default charset.
     */
    private String execute(String eaiService) throws Exception {
        HttpPost httpPost = new HttpPost(eaiUrl + "/CROSS/RESTful/" + eaiService);
        String result = "";
        // Try-with-resources closes the response, which hands the connection back to the pool.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            InputStream content = response.getEntity().getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(content);
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                StringBuilder stringBuffer = new StringBuilder("");
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line+System.getProperty("line.separator"));
                }
                result = stringBuffer.toString();

            }
        }
        return result;
    }
}
