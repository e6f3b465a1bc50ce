/*
 * Records EAI callback traffic as event logs. Each public method builds a SaveEventLog tagged with
 * the current tenant and fills a content map with the request headers, timestamp, response headers
 * and body. The log is sent through one LMCClient, created on the first send and reused
 * afterwards. Header and map values that parse as JSON are stored as nested maps rather than
 * strings. Each public callback method catches any exception, logs it and returns, so a failure
 * while building or sending a log does not reach the caller.
 */
package com.drarenor.app.eai.util;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.obnenia.component.eai.api.EaiRequestContextProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;
import com.drarenor.dap.middleware.lmc.util.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LmcUtil {
   	
	private static Log log = LogFactory.getLog(LmcUtil.class);
	private static LMCClient LMCCLIENT_INSTANCE = null;
	
	public static void callbackEvent(Header[] header, Map<String, Object> body, Map<String, Object> requestHeader, long timestamp) {

		try {
			// The event id and name are both "callback". Status 0 marks a normal event, while
			// callbackRtnEventOnException uses 1.
			SaveEventLog saveEventLog = getSaveEventLog("callback");

			saveEventLog.setStatus(0);

			Map<String, Object> requestHeaderMap = convertMap(requestHeader);
			Map<String, Object> headerMap = headerArrayToMap(header);

			Map<String, Object> content = new HashMap<>();
			content.put("requestHeader", requestHeaderMap);
			content.put("timestamp", timestamp);
			content.put("header", headerMap);
			content.put("body", body);

			saveEventLog.setContent(content);

			saveEventLog(saveEventLog);
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			log.error("[LmcUtil] " + message, e);
		}
	}
	
	public static void callbackRtnEventOnException(Throwable throwable, Map<String, Object> requestHeader, long timestamp) {
		try {
			SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");

			saveEventLog.setStatus(1);

			Map<String, Object> requestHeaderMap = convertMap(requestHeader);
			String errorMessage = ExceptionUtils.getRootCauseMessage(throwable);
			String stackTrace = ExceptionUtils.getStackTrace(throwable);

			Map<String, Object> debugInfo = new HashMap<>();
			debugInfo.put("stackTrace", stackTrace);

			Map<String, Object> content = new HashMap<>();
			content.put("requestHeader", requestHeaderMap);
			content.put("timestamp", timestamp);
			// The status key is present but null, and header and body are empty strings. This
			// keeps the same keys as the other callbackRtn events even though no response is
			// available here.
			content.put("httpStatus", null);
			content.put("errorMessage", errorMessage);
			content.put("debugInfo", debugInfo);
			content.put("header", "");
			content.put("body", "");

			saveEventLog.setContent(content);

			saveEventLog(saveEventLog);
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			log.error("[LmcUtil] " + message, e);
		}
	}
	
	public static void callbackRtnEvent(Header[] header, String body, Map<String, Object> requestHeader, long timestamp) {
		try {
			SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");

			saveEventLog.setStatus(0);

			Map<String, Object> requestHeaderMap = convertMap(requestHeader);
			Map<String, Object> headerMap = headerArrayToMap(header);

			// The body is parsed without a prior JSON check, so a non-JSON body throws here. The
			// error is then logged and the event is not sent.
			Map<String, Object> bodyMap = JsonUtils.readValue(body, new TypeReference<Map<String, Object>>() {});

			Map<String, Object> content = new HashMap<>();
			content.put("requestHeader", requestHeaderMap);
			content.put("timestamp", timestamp);
			content.put("httpStatus", 200);
			content.put("header", headerMap);
			content.put("body", bodyMap);

			saveEventLog.setContent(content);

			saveEventLog(saveEventLog);
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			log.error("[LmcUtil] " + message, e);
		}
	}
	
	public static void callbackRtnEventOnNot200(Header[] header, String body, Map<String, Object> requestHeader, long timestamp, int httpStatus) {
		try {
			SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");

			// A non-200 response is still status 0; only the httpStatus entry records the code.
			saveEventLog.setStatus(0);

			Map<String, Object> requestHeaderMap = convertMap(requestHeader);
			Map<String, Object> headerMap = headerArrayToMap(header);

			Map<String, Object> content = new HashMap<>();
			content.put("requestHeader", requestHeaderMap);
			content.put("timestamp", timestamp);
			content.put("httpStatus", httpStatus);
			content.put("header", headerMap);

			// Unlike callbackRtnEvent, a body that is not JSON is kept as the raw string instead
			// of failing the whole event.
			if (isStringValidJson(body)) {
				Map<String, Object> bodyMap = JsonUtils.readValue(body, new TypeReference<Map<String, Object>>() {});
				content.put("body", bodyMap);
			} else {
				content.put("body", body);
			}

			saveEventLog.setContent(content);

			saveEventLog(saveEventLog);
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			log.error("[LmcUtil] " + message, e);
		}
	}
	
	private static SaveEventLog getSaveEventLog(String event) {
		EaiRequestContextProvider requestContextProvider = (EaiRequestContextProvider) SpringContextUtils.getBean("eaiRequestContextProvider");
		// The tenant id is read from the current request context.
		String tenantId = requestContextProvider.getTenantId("");

		SaveEventLog saveEventLog = new SaveEventLog();
		saveEventLog.setEventId(event);
		saveEventLog.setEventName(event);
		saveEventLog.setEventType(0);
		saveEventLog.setTenantId(tenantId);
		
		return saveEventLog;
	}
	
	private static void saveEventLog(SaveEventLog saveEventLog) throws Exception {
		initLmcClient();
		LMCCLIENT_INSTANCE.saveEventLog(saveEventLog);
	}
	
	/**
	 * Tries to parse the text as an object first, then as an array; any other text gives false.
	 */
	private static boolean isStringValidJson(String s) {
		try {
			new JSONObject(s);
		} catch (JSONException e) {
			try {
				new JSONArray(s);
			} catch (JSONException ne) {
				return false;
			}
		}
	
		return true;
	}

	private static Map<String, Object> headerArrayToMap(Header[] header) {
		Map<String, Object> headerMap = new HashMap<>();
		// A null array makes Arrays.asList throw, and the calling method's catch turns that into a
		// logged error.
		List<Header> headers = Arrays.asList(header);

		// A repeated header name keeps only its last value, since each put replaces the previous
		// one.
		for (Header element : headers) {
			String key = element.getName();
			String value = element.getValue();

			if (isStringValidJson(value)) {
				Map<String, Object> valueMap = JsonUtils.readValue(value, new TypeReference<Map<String, Object>>() {});
				headerMap.put(key, valueMap);
			} else {
				headerMap.put(key, value);
			}
		}

		return headerMap;
	}
	
	private static Map<String, Object> convertMap(Map<String, Object> header) {
		Map<String, Object> headerMap = new HashMap<>();

		Set<String> keySet = header.keySet();
        for (String key : keySet) {
            Object value = header.get(key);
            
            String valueString = String.valueOf(value);
            // 內容為 json 字串時需要將跳脫字元去除才能轉成 json
            valueString = valueString.replaceAll("\\\\\"", "\"");

			if (isStringValidJson(valueString)) {
				Map<String, Object> valueMap = JsonUtils.readValue(valueString, new TypeReference<Map<String, Object>>() {});
				headerMap.put(key, valueMap);
			} else {
				// Otherwise the original value is kept, not the unescaped string. A null value
				// becomes the text null, fails the test, and is stored as null.
				headerMap.put(key, value);
			}
        }

		return headerMap;
	}
	
	public static void initLmcClient() {
		// The client is created once from the configured LMC URL, the literal esp, the token from
		// getIamApToken and a null secret. Later calls reuse it, so config values read after first
		// use have no effect on it.
		if (LMCCLIENT_INSTANCE == null) {
			EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean("eaiConfigProvider");
			String lmcUrl = configProvider.getLmcUrl();
			String lmcAppSecret = null;

			String appToken = configProvider.getIamApToken();
			LMCCLIENT_INSTANCE = new LMCClient(lmcUrl, "esp", appToken, lmcAppSecret);
		}
	}
}
