/*
 * Fetches weather data with an HTTP GET to the configured base URL plus a query supplied by the
 * caller, and returns the response body read as a Map. WeatherManager calls setBaseUrl right after
 * creating the instance, and getData may then be called any number of times. Each call creates its
 * own HttpGet, header set and DWHttpClient. An HTTP failure is turned into a Map holding
 * success=false and a message with the status code. URI syntax errors and other exceptions go to
 * the caller.
 */
package com.drarenor.app.dashboard.weather;

import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpGet;

/**
 * dashboard 預設天氣提供者 
 * 通過呼叫天氣資訊 api 取得天氣資訊
 */
public class DefaultWeatherProvider implements IWeatherProvider {

    private static final Log log = LogFactory.getLog(DefaultWeatherProvider.class);
    private String baseUrl;
    /**
     * Used only by its accessors, because getData takes the query as an argument instead of
     * reading this field.
     */
    private String queryString;
    
    /**
     * 以 baseUrl + queryString 呼叫天氣資訊 api，失敗時回傳含 success 與 message 的 Map
     */
    @Override
    public Object getData(String queryString) throws Exception {
        HttpGet httpRequest = null;
        Object returnResult = null;
        // The two parts are joined with no separator, so a base URL ending in "/weather" plus
        // "?city=A" gives "/weather?city=A".
        String url = this.baseUrl + queryString;
        StringBuilder msg;

        // The URI is built outside the try, so a malformed URL throws URISyntaxException to the
        // caller instead of producing the failure Map.
        URI targetUri = new URI(url);
        httpRequest = new HttpGet(targetUri);
        
        try {
            DWHttpClient httpClient = new DWHttpClient();
            // getHeader runs before execute, so the headers are looked up once for each request.
            Map<String, Object> entity = httpClient.execute(httpRequest, Map.class, (Supplier) this.getHeader());
            returnResult = entity;
        } catch (DWHttpFailedException e) {
            // 若是 get 方法取得資訊失敗在這裡捕捉處理
            Map<String, Object> entity = e.getEntity(Map.class);
            // 將錯誤資訊建成 log 資訊
            msg = new StringBuilder();
            // The result reads, for example, "httpClient execute failed! return
            // status=500...message=" followed by the error body's "message" value.
            msg.append(String.format("httpClient execute failed! return status=%s", e.getStatusCode()));
            msg.append(String.format("...message=%s", entity.get("message")));
            log.error(msg, e);
            // 取得發生錯誤時應該回應的回傳資料
            Map<String, Object> expMap = new HashMap<String, Object>();
            // Callers tell a failure apart by success=false, while a successful response is
            // returned exactly as execute parsed it.
            expMap.put("success", false);
            expMap.put("message", msg.toString());
            returnResult = expMap;
        }
        return returnResult;
    }

    /**
     * Takes the headers the IAM API requires, removes "digi-middleware-auth-app", and wraps that
     * map in a Supplier that returns the same map each time it is read.
     */
    private Object getHeader() {
        Map<String, String> myHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();
        myHeaders.remove("digi-middleware-auth-app");
        return new Supplier<Map<String, String>>() {
            @Override
            public Map<String, String> get() {
                return myHeaders;
            }
        };
    }
    
    /**
     * IWeatherProvider 取得 url 中的 path 資訊
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * IWeatherProvider 配置 url 中的 path 資訊
     */
    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * IWeatherProvider 取得 weatherProvider 中的 queryString 資訊
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * IWeatherProvider 配置 url 中的 query 資訊
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
    
}
