/*
 * Collects usage details with a single, unpaged HTTP call. collectCore resolves the URL for the
 * area, and collectPageableDetails builds a GET or POST from the collection info's key-value
 * parameters, sends it with IAM API headers and stores the parsed full result in the context.
 * collectCore reads the rows with getDetails, not digest, so they stay in the context. The
 * optional consume hook sees them first, and the inherited afterCollect then passes them to the
 * writer. The row count and elapsed milliseconds are recorded on the context.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.KVQueryParams;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.service.pojo.FullResult;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 使用 Get/Post交互式+ 自定义全量查询
 */
public class CustomFullDetailsCollector extends AbstractDetailsCollector {
    private static Log log = LogFactory.getLog(CustomFullDetailsCollector.class);
    
    private String logTitle = "CustomFullDetailsCollector";
    
    @Autowired
    private transient DWHttpClient httpClient;

    @Override
    protected void collectCore(UsageDetailsCollectContext context) throws Exception {
        // Stays 0 when the response stored no rows, because the context's details are then left as
        // they were.
        int totalCount = 0;
        String area = ValidationUtils.getArea(context.getArea());
        String url = context.getDataCollectionInfo().getDetailsQueryUrl(area);
        
        log(String.format("start to collect details, indicator(id=%s, name=%s, area=%s) target url=%s", context.getIndicator().getId(), context.getIndicator().getName(), area, url));
        log(String.format(">> target time=%s ~ %s", context.getTimePeriod().getStartTime(), context.getTimePeriod().getEndTime()));
        
        long startTime = System.currentTimeMillis();
        
        collectPageableDetails(url, context);
        
        // Read without digesting so the inherited afterCollect still finds these rows and writes
        // them.
        List<Map<String, Object>> currentPageData = context.getDetails();
        
        if(currentPageData != null) {
            afterCollectDetails(context, currentPageData);
            totalCount += currentPageData.size();
        }
       
        long endTime = System.currentTimeMillis();
        context.setCollectCount(totalCount);
        context.setCollectTime(endTime - startTime);
        log(String.format("collecting details finished! total count=%s, time(ms)=%s", totalCount, context.getCollectTime()));
    }
    
    /**
     * Sends one request and stores the parsed rows via setDetailsData; a null result or null data
     * list returns early and leaves the context's details untouched. Every failure is logged with
     * the response body and rethrown, so collect stops before afterCollect writes anything.
     */
    protected void collectPageableDetails(String urlString, UsageDetailsCollectContext context) throws Exception {
        HttpRequestBase httpPost = prepareCollectHttpRequestBase(urlString, context);
        String responseBody = "";
        try {
            HttpResponseDataWrapper<Map<String, Object>> responseDataWrapper = context.getDataCollectionInfo().getResponseDataWrapper();
            
            // Headers here are always the IAM API set, not the collection info's header supplier
            // that StandardDetailsCollector uses.
            responseBody = httpClient.execute(httpPost, String.class, DWRequestHeaderUtils::getIamApiRequiredHeaders);
            
            FullResult<Map<String, Object>> result = responseDataWrapper.getFullResult(responseBody);
            
            if(result == null || result.getData() == null) {
                log(">> result has nothing! responseBody = "+responseBody);
                return;
            }
            
            
            log(String.format(">>  actual result data size=%s", result.getData().size()));
            
            context.setDetailsData(result.getData());
        } catch (DWHttpFailedException e) {
            responseBody = e.getEntity(String.class);
            String message = String.format("collecting failed, response status code = %s, body = %s", e.getStatusCode(), responseBody);
            logError(message);
            throw e;
        }catch (Exception e) {
            // responseBody keeps its initial value if execute itself threw, or holds the raw body
            // when parsing the response failed.
            String message = String.format("collecting failed, response body = %s", responseBody);
            logError(message);
            throw e;
        }
    }

    /**
     * Passes the rows to the configured consume function; unlike the standard collector, it runs
     * whether or not a writer is set.
     */
    protected void afterCollectDetails(UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
        CollectorDeatilsConsume deatilsConsume = context.getDataCollectionInfo().getDeatilsConsume();
        if(deatilsConsume != null) {
            deatilsConsume.accept(context, details);
        }
    }
    
    
    /**
     * GET puts each parameter into a UTF-8 query string appended with "?"; any other method,
     * including null, sends a JSON body. Each value comes from the params' value function applied
     * to the raw value and the context, e.g. key type resolving to "a b" gives "?type=a+b".
     */
    protected HttpRequestBase prepareCollectHttpRequestBase(String urlString, UsageDetailsCollectContext context) throws Exception {
        HttpRequestBase requestBase;
        
        DataCollectionInfo collectionInfo = context.getDataCollectionInfo();
        DWRequestMethod method = collectionInfo.getMethod();
        
        if(DWRequestMethod.GET == method) {
            KVQueryParams params = collectionInfo.getQueryParams();
            if(params != null) {
                List<NameValuePair> appendParams = new ArrayList<>();
                params.getParamsMap().forEach((k, v) ->{
                    // The value function's result is cast to String, so for GET it must return a
                    // String or the cast throws ClassCastException.
                    appendParams.add(new BasicNameValuePair(k, (String)params.getGetVlueFunction().apply(v, context)));
                });
                
                urlString += "?" + URLEncodedUtils.format(appendParams, "UTF-8");
            } 
            requestBase = new HttpGet(urlString);
        }else {
            HttpPost post  =  new HttpPost(urlString);
            // LinkedHashMap keeps the parameter map's iteration order in the JSON body; with no
            // params the body is built from an empty map.
            Map<String, Object> map = new LinkedHashMap<>();
             KVQueryParams params = collectionInfo.getQueryParams();
             if(params != null) {
                 params.getParamsMap().forEach((k, v) ->{
                     map.put(k, params.getGetVlueFunction().apply(v, context));
                 });
             }
             
             post.setEntity(new DWJsonEntity(map));
             
             requestBase = post;
        }

        return requestBase;
    }
    
    
    private void log(String message) {
        // Prefixes thread id and title, e.g. thread 42 logs
        // "42-CustomFullDetailsCollector-<message>", so lines from concurrent collections can be
        // told apart.
        log.info(String.format("%s-%s-%s", Thread.currentThread().getId(), logTitle, message));
    }
    
    private void logError(String message) {
        // Passes a null throwable so the two-argument overload logs the message without a stack
        // trace.
        logError(message, null);
    }
    
    private void logError(String message, Throwable e) {
        message = String.format("%s-%s-%s", Thread.currentThread().getId(), logTitle, message);
        if(e == null) {
            log.error(message);
        }else {
            log.error(message, e);
        }
    }

}
