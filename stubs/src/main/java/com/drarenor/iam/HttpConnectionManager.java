// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: one pooled Apache HttpClient 4.5 for all IAM calls, built
// from the first request model's settings.
package com.drarenor.iam;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class HttpConnectionManager {

    private static volatile CloseableHttpClient httpClient;

    private HttpConnectionManager() {
    }

    public static CloseableHttpClient getHttpClient(HttpRequestModel requestModel) {
        if (httpClient == null) {
            synchronized (HttpConnectionManager.class) {
                if (httpClient == null) {
                    PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
                    pool.setMaxTotal(requestModel.getMaxTotalConnections());
                    pool.setDefaultMaxPerRoute(requestModel.getMaxTotalConnections());
                    RequestConfig config = RequestConfig.custom()
                            .setConnectTimeout(requestModel.getConnectionTimeout() * 1000)
                            .setSocketTimeout(requestModel.getSoTimeout() * 1000)
                            .setConnectionRequestTimeout(requestModel.getConnectionPoolRequestTimeout() * 1000)
                            .build();
                    httpClient = HttpClients.custom().setConnectionManager(pool).setDefaultRequestConfig(config).build();
                }
            }
        }
        return httpClient;
    }
}
