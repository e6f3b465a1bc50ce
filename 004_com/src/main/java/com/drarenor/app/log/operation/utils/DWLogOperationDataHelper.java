/*
 * Builds the text stored in operation logs from an intercepted method call. generateLogId makes
 * 32-character hex ids, getParameterData and getInputValueReadableData turn the call's parameters
 * and argument values into strings, and getReturnValueReadableData turns a result into JSON.
 * Values pass through Gson and are cut with StringUtils.abbreviate, at 1000 characters by default
 * or as DWLogOperationProperties directs. getRequestPath reads the current servlet request, and
 * putSqlMap adds rows to the thread's DWLogOperationContext.
 */
package com.drarenor.app.log.operation.utils;

import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DWLogOperationDataHelper {

	/**
	 * abbreviate keeps at most this many characters including a trailing "...": a 1200-character
	 * string becomes its first 997 characters plus "...".
	 */
	private static int stringMaxLength = 1000;

	public static String generateLogId() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 取得服務參數值，並產生字串序列
	 * @param invocation
	 * @return
	 */
	public static String getParameterData(MethodInvocation invocation) {
		// Parameter.toString gives each parameter's declared type and name; the argument values
		// are then added as one more entry, and all entries are joined with ;;.
		Parameter[] parametersObj = invocation.getMethod().getParameters();

		List<String> parametersData = new ArrayList<>();
		for (Parameter parameter : parametersObj) {

			StringBuilder rowTemp = new StringBuilder();
			if (parameter == null) {
				rowTemp.append("(Unknown)");
			}
			else {
				// 對取得的值進行可識別處理(以字串表示：字串+型別)
				rowTemp.append(parameter.toString());
				rowTemp.append("(").append(parameter.getClass().getSimpleName()).append(")");
			}

			parametersData.add(rowTemp.toString());
		}

		// 判斷並特別加入額外Input Value數值項目
		String argsValue = DWLogOperationDataHelper.getInputValueReadableData(invocation);
		if ( StringUtils.isNoneEmpty(argsValue) ) {
			parametersData.add(argsValue);
		}

		// 最後進行組合字串
		String result = StringUtils.join(parametersData.toArray(),";;");

		return result;
	}

	/**
	 * 取得服務返回值向量，並轉換為可識別的字串
	 * @param result
	 * @return
	 */
	public static String getReturnValueReadableData(Object result){
		if ( result == null )
			return "";

		String objectJson = convertToJson(result);

		String returnValue = StringUtils.abbreviate(objectJson, stringMaxLength);
		return returnValue ;
	}

	/**
	 * 取得服務參數向量，並轉換為可識別的字串
	 * @param invocation
	 * @return
	 */
	public static String getInputValueReadableData(MethodInvocation invocation){
		return getInputValueReadableData(invocation, null);
	}

	public static String getInputValueReadableData(MethodInvocation invocation,
			DWLogOperationProperties operateLogProperties) {
		StringBuilder message = new StringBuilder();
		Object[] arguments = invocation.getArguments();

		// With no argument array the message is just the text null; otherwise it is a JSON-like
		// object such as {"id":5, "name":null}.
		if ( arguments == null ) {
			message.append(arguments);
		}
		else {
			message.append("{");
			for (int i = 0; i < arguments.length; i++) {
				//取得項目名稱
				String paramName = invocation.getMethod().getParameters()[i]
						.getName();
				if (i != 0) {
					message.append(", ");
				}
				if (arguments[i] == null) {
					message.append("\"").append(paramName).append("\"")
							.append(":").append("null");

				} else {
					// json序列化後存入
					Object argumentJson = convertToJson(arguments[i]);
					message.append("\"").append(paramName).append("\"")
							.append(":").append(argumentJson);
				}
			}
			message.append("}");
		}

		// 未提供設定時，以預設長度切斷
		if ( operateLogProperties == null) {
			return StringUtils.abbreviate(message.toString(), stringMaxLength);
		}
		else {
			// 設定開啟時不以預設長度切斷，若有設定最大輸入長度則依其切斷
			if ( operateLogProperties.isIgnoreInputLengthCheck() ) {
				// A configured limit must be at least 4, since abbreviate throws
				// IllegalArgumentException below that width.
				if (operateLogProperties.getLogMaxInputLimit() != null)
					return StringUtils.abbreviate(message.toString(), operateLogProperties.getLogMaxInputLimit());
				else
					return message.toString();
			}
			else {
				return StringUtils.abbreviate(message.toString(), stringMaxLength);
			}
		}
	}

	/**
	 * 將業務資料轉換為json字串
	 * @param sourceData
	 * @return
	 */
	private static String convertToJson(Object sourceData){
		Gson gsonParser = new GsonBuilder().create();
		String objectJson = gsonParser.toJson(sourceData);
		return objectJson;
	}

	public static String getRequestPath() {
		// Must run on a thread bound to a servlet request; elsewhere getRequestAttributes returns
		// null and the getRequest call throws NullPointerException.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
		return request.getRequestURI();
	}

	public static void putSqlMap(Map<String, Object> newSqlRow) {
		DWLogOperationServiceInfoData serviceInfoData = DWLogOperationContext.getContext().getServiceInfoData();
		Map<Integer, Object> logRecordSqlMap = serviceInfoData.getSqlMap();
		// The key is the current size plus one, so rows are numbered 1, 2, 3 in the order they are
		// added on this thread.
		logRecordSqlMap.put(logRecordSqlMap.size() + 1, newSqlRow);
	}

}
