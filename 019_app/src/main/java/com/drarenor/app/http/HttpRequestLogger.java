/*
 * Writes one HTTP exchange to the debug log as seven separate lines in a fixed order: URL, request
 * headers, request body, start time, end time, response body, status code. Every line begins with
 * LOG_PREFIX, and the value of any header named token is replaced with asterisks.
 */
package com.drarenor.app.http;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Http 请求日志记录类
 *
 *
 */
public class HttpRequestLogger {

    /**
     * 日志组件
     */
    private static final Log log = LogFactory.getLog(HttpRequestLogger.class);

    /**
     * 日志前缀
     */
    public static final String LOG_PREFIX = "[" + HttpRequestLogger.class.getName()+ "]";

    /**
     * 记录日志
     * @param logModel HttpRequestLogModel
     */
    public static void log(HttpRequestLogModel logModel) {
        // Each line is its own log call, so lines from concurrent requests can interleave.
        HttpRequestLogger.logRequestURL(logModel.getUrl());
        HttpRequestLogger.logRequestHeader(logModel.getRequestHeader());
        HttpRequestLogger.logRequestBody(logModel.getRequestBody());
        HttpRequestLogger.logStartTime(logModel.getStartTime());
        HttpRequestLogger.logEndTime(logModel.getEndTime());
        HttpRequestLogger.logResponseBody(logModel.getResponseBody());
        HttpRequestLogger.logHttpStatusCode(logModel.getHttpStatusCode());
    }
    
    /**
     * 记录请求头到日志
     * @param requestHeaders 请求头
     */
    public static void logRequestHeader(Map<String, String> requestHeaders) {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            // token 不写入日志
            String value = "token".equalsIgnoreCase(header.getKey()) ? "******" : header.getValue();
            // Key matching ignores case, so "Token" and "TOKEN" are masked too; because the prefix
            // has no trailing space, a line reads
            // "[com.drarenor.app.http.HttpRequestLogger]Request header:token:******".
            log.debug(HttpRequestLogger.LOG_PREFIX + "Request header:" + header.getKey() + ":" + value);
        }
    }

    /**
     * 记录请求url到日志
     * @param url 请求url
     */
    public static void logRequestURL(String url) {
        log.debug(HttpRequestLogger.LOG_PREFIX + "Request url:" + url);
    }
    
    /**
     * 记录请求报文到日志
     * @param requestBody 请求报文
     */
    public static void logRequestBody(String requestBody) {
        // Bodies are written in full, with no truncation.
        log.debug(HttpRequestLogger.LOG_PREFIX + "Request body:" + requestBody);
    }
    
    /**
     * 记录请求开始时间到日志
     * @param time 请求开始时间
     */
    public static void logStartTime(LocalDateTime time) {
        // The time is printed in LocalDateTime's ISO-8601 form, and a null time as "null".
        log.debug(HttpRequestLogger.LOG_PREFIX + "Request start time:" + time);
    }
    
    /**
     * 记录请求结束时间到日志
     * @param time 请求结束时间
     */
    public static void logEndTime(LocalDateTime time) {
        log.debug(HttpRequestLogger.LOG_PREFIX + "Request end time:" + time);
    }
    
    /**
     * 记录响应报文到日志
     * @param responseBody 响应报文
     */
    public static void logResponseBody(String responseBody) {
        log.debug(HttpRequestLogger.LOG_PREFIX + "Response body:" + responseBody);
    }
    
    /**
     * 记录响应码到日志
     * @param httpStatusCode 响应码
     */
    public static void logHttpStatusCode(int httpStatusCode) {
        log.debug(HttpRequestLogger.LOG_PREFIX + "Response http status code:" + httpStatusCode);
    }
    
}
