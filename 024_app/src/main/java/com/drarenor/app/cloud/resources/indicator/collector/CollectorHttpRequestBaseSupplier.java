package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 创建拉取明细的http请求
 */
@FunctionalInterface
public interface CollectorHttpRequestBaseSupplier {
    
    /**
     * 
     * @param urlString 拉取明细的url
     * @param queryParams 请求参数
     * @return http请求
     * @throws Exception
     */
    HttpRequestBase get(String urlString, QueryParams queryParams) throws Exception;
}
