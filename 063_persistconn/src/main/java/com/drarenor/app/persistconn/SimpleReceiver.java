/*
 * Treats each queue message as JSON naming a service call, runs that call through
 * InvokeThisDapService, and reports to the DWQueueReceiver parent. Success goes to onSuccess with
 * the call's result; a blank message, bad JSON, missing keys or a failed call go to onFail with a
 * JSON object whose message field explains the failure.
 */
package com.drarenor.app.persistconn;

import com.drarenor.app.persistconn.client.InvokeThisDapService;
import com.drarenor.app.queue.DWQueueReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * simple receiver
 */
public class SimpleReceiver extends DWQueueReceiver {
	
	/**
     * 日志类
     */
	private static Log log = LogFactory.getLog(SimpleReceiver.class);
	/**
	 * log tag
	 */
	private static final String TAG = "[SimpleReceiver] ";
	
	@Override
	public void onReceive(String message) {
		// need message
		if(StringUtils.isBlank(message)) {
			JSONObject messageBlankJo = new JSONObject();
			messageBlankJo.put("message", "message can't be null or empty");
			super.onFail(messageBlankJo.toString());
			return;
		}
		
		JSONObject jo = new JSONObject("{}");
		try {
			// On a parse error the full stack trace, not just the exception message, is both
			// logged and sent back as the failure message.
			jo = new JSONObject(message);
		} catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			String errorMessage = stringWriter.toString();
			log.error(TAG + errorMessage);
			JSONObject jsonFormatErrorJo = new JSONObject();
			jsonFormatErrorJo.put("message", errorMessage);
			super.onFail(jsonFormatErrorJo.toString());
			return;
		}
		
		// All four keys must be present; optString turns a non-string value into its string form
		// rather than rejecting it.
		if(jo.has("apName") && jo.has("moduleName") && jo.has("serviceName") && jo.has("methodName")) {
			String apName = jo.optString("apName", "");
			String moduleName = jo.optString("moduleName", "");
			String serviceName = jo.optString("serviceName", "");
			String methodName = jo.optString("methodName", "");
			// A missing parameter becomes "{}", so the call gets an empty argument map; a
			// parameter given as a JSON object comes back as its JSON text and is parsed again
			// into a map.
			String parameter = jo.optString("parameter", "{}");
			
			DWResourcePojo pojo = new DWResourcePojo(apName, moduleName, serviceName, methodName, new JSONObject(parameter).toMap());
			InvokeThisDapService rpcClient = new InvokeThisDapService(pojo);
			
			try {
				String result = rpcClient.invoke();
				super.onSuccess(result);
			} catch (Exception e) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				String errorMessage = stringWriter.toString();
				log.error(TAG + errorMessage);
				JSONObject errorJo = new JSONObject();
				errorJo.put("message", errorMessage);
				super.onFail(errorJo.toString());
			}
			return;
		} else {
			JSONObject formatErrorJo = new JSONObject();
			formatErrorJo.put("message", "message must contain apName or moduleName or serviceName or methodName");
			super.onFail(formatErrorJo.toString());
			return;
		}
	}

}
