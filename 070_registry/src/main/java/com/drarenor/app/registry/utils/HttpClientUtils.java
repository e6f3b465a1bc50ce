/*
 * Static HTTP helpers on Apache HttpClient that build a new client for every call and close it in
 * a finally block. GET, JSON POST, form POST and raw-body POST calls all return the response body
 * as a string. They fall back to "{}" when an IOException occurs, and doGet also does so on a
 * non-200 status. getHeader instead returns one response header value, or an empty string.
 */
package com.drarenor.app.registry.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    private static Log log = LogFactory.getLog(HttpClientUtils.class);

    /**
     * Shared log message prefix for failures to close a client.
     */
    public static final String ERROR_MESSEGE_CLIENT_CLOSE = "httpClient close failed: ";

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private HttpClientUtils() {
        throw new IllegalStateException("Utility class is not allowed to instantial");
    }

    /**
     * A blank or null cookie sends no Cookie header.
     */
    public static String doGet(String url, String cookie) {
        HttpUriRequest httpGet = new HttpGet(url);
        if(StringUtils.isNotBlank(cookie)) {
            httpGet.setHeader("Cookie", cookie);
        }
        return doGetCore(httpGet);
    }

    /**
     * A null array adds no headers; each element is added, so repeated names give repeated
     * headers.
     */
    public static String doGet(String url, Header[] headers) {
        HttpUriRequest httpGet = new HttpGet(url);
        if(headers != null) {
            for (Header header : headers) {
                httpGet.addHeader(header);
            }
        }
        return doGetCore(httpGet);
    }

    /**
     * Returns the body only when the status is exactly 200 and an entity exists; a 404, an empty
     * entity or an IOException all yield "{}".
     */
    private static String doGetCore(HttpUriRequest httpGet) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        try {
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if(response.getStatusLine()
                       .getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    // The entity is always decoded as UTF-8, whatever charset the response
                    // declares.
                    return EntityUtils.toString(entity, "UTF-8");
                }
            }
        } catch (IOException e) {
            log.error("HTTP doGetCore problem: ", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(ERROR_MESSEGE_CLIENT_CLOSE, e);
            }
        }
        return "{}";
    }

    /**
     * The raw Map is wrapped in a fastjson JSONObject and sent as JSON; unlike doGet, the body is
     * returned for any status code.
     */
    public static String doPost(String url, Map params) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        JSONObject parameters = new JSONObject(params);
        String jsonString = parameters.toJSONString();
        HttpEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntity);
        // Stays "{}" only if execute or the read throws an IOException.
        String result = "{}";
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        try {
            CloseableHttpResponse response = httpClient.execute(httpPost);
            result = getResponseContent(response);
        } catch (IOException e) {
            log.error("HTTP doPost problem: ", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(ERROR_MESSEGE_CLIENT_CLOSE, e);
            }
        }

        return result;
    }

    /**
     * params must not be null since its entries are iterated; each entry becomes one url-encoded
     * UTF-8 form field.
     */
    public static String postWithForm(String url, Map<String, String> params) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<>();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        HttpEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
        httpPost.setEntity(entity);
        String result = "{}";
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        try {
            CloseableHttpResponse response = httpClient.execute(httpPost);
            result =  getResponseContent(response);
        } catch (IOException e) {
            log.error("HTTP postWithForm problem: ", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(ERROR_MESSEGE_CLIENT_CLOSE, e);
            }
        }
        return result;
    }

    /**
     * The body string is sent unchanged with a JSON content type; it is not checked to be valid
     * JSON.
     */
    public static String postWithBody(String url, String body) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        HttpEntity stringEntity = new StringEntity(body, StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntity);
        String result = "{}";
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        try {
            CloseableHttpResponse response = httpClient.execute(httpPost);
            result = getResponseContent(response);
        } catch (IOException e) {
            log.error("HTTP doPost problem: ", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(ERROR_MESSEGE_CLIENT_CLOSE, e);
            }
        }
        return result;
    }

    /**
     * Expects the response to carry an entity and joins the lines without separators, so a body
     * "a\nb" comes back as "ab".
     */
    private static String getResponseContent(CloseableHttpResponse response) {
        String result = "{}";
        try {
            InputStream content = response.getEntity()
                                          .getContent();
            if(content == null){
                return result;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder("");
            String tempLine = "";
            // readLine strips the line terminators, which is why they are missing from the result.
            while((tempLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(tempLine);
            }
            result = stringBuilder.toString();
        } catch (IOException e) {
            log.error("HTTP getResponseContent problem: ", e);
        }
        // After an IOException in mid-read, any partial content is dropped and "{}" is returned.
        return result;
    }

    /**
     * Posts params as JSON and returns only the first value of headerName. If the response lacks
     * that header, an empty string is returned.
     */
    public static String getHeader(String url, Map<String, Object> params, String headerName) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        JSONObject parameters = new JSONObject(params);
        String jsonString = parameters.toJSONString();
        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntity);
        // An empty string, not "{}", means the request failed with an IOException or the header was absent.
        String result = "";
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        try {
            // try-with-resources closes the response before the finally block closes the client.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                // With several headers of this name, only the first value is returned.
                Header header = response.getFirstHeader(headerName);
                if(header != null) {
                    result = header.getValue();
                }
            }
        } catch (IOException e) {
            log.error("HTTP getHeader problem: ", e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(ERROR_MESSEGE_CLIENT_CLOSE, e);
            }
        }
        return result;

    }
}
