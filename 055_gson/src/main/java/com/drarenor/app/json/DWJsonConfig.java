/*
 * Process-wide JSON settings held in static fields with static setters, so every caller sees the
 * last value set by anyone. Only the date-time setter pushes its value onward, into
 * DWGsonProvider; the other setters just store their value for later reads.
 */
package com.drarenor.app.json;

import com.drarenor.app.json.gson.DWGsonProvider;

/**
 * JSON 设置(由 dw-json-config bean 依 Spring 配置设定). 设定值为静态, 全程序共用.
 */
public class DWJsonConfig {

	private static String dateTimeFormat = "yyyy/MM/dd HH:mm:ss";
	private static boolean serializeNull = true;
	/**
	 * An empty name is the default number processor name.
	 */
	private static String numberProcessorName = "";
	private static boolean deserializeEmptyStrToNull = false;
	private static boolean standardResultNullToEmptyStr = true;
	/**
	 * Defaults to 2 digits; the setter stores any int without checking its range.
	 */
	private static int numberToDecimalDigits = 2;

	/**
	 * 时间格式同时套用到 DWGsonProvider
	 */
	public static void setDateTimeFormat(String dateTimeFormat) {
		DWJsonConfig.dateTimeFormat = dateTimeFormat;
		// The provider's date format changes only through this call, so the field's initial value
		// alone is never passed to DWGsonProvider.
		DWGsonProvider.setDateFormat(dateTimeFormat);
	}

	/**
	 * The value is only stored here; nothing in this class applies it to a Gson instance.
	 */
	public static void setSerializeNull(boolean serializeNull) {
		DWJsonConfig.serializeNull = serializeNull;
	}

	public static String getNumberProcessorName() {
		return numberProcessorName;
	}

	public static void setNumberProcessorName(String numberProcessorName) {
		DWJsonConfig.numberProcessorName = numberProcessorName;
	}

	public static boolean getDeserializeEmptyStrToNull() {
		return deserializeEmptyStrToNull;
	}

	public static void setDeserializeEmptyStrToNull(boolean deserializeEmptyStrToNull) {
		DWJsonConfig.deserializeEmptyStrToNull = deserializeEmptyStrToNull;
	}

	public static boolean getStandardResultNullToEmptyStr() {
		return standardResultNullToEmptyStr;
	}

	public static void setStandardResultNullToEmptyStr(boolean standardResultNullToEmptyStr) {
		DWJsonConfig.standardResultNullToEmptyStr = standardResultNullToEmptyStr;
	}

	public static int getNumberToDecimalDigits() {
		return numberToDecimalDigits;
	}

	public static void setNumberToDecimalDigits(int numberToDecimalDigits) {
		DWJsonConfig.numberToDecimalDigits = numberToDecimalDigits;
	}
}
