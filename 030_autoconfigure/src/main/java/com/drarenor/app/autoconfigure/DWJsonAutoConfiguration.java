/*
 * Builds the "dw-json-config" bean by reading JSON settings from the Spring Environment, applying
 * defaults and pushing them into DWJsonConfig through static setters. The other
 * auto-configurations read these settings from that shared state. Three settings have a legacy key
 * and a newer key, and a non-blank legacy value takes precedence over the newer one.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.json.DWJsonConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * 載入 Spring Configuration JSON
 */
@DependsOn({"jsonRequestContextProvider","dw-spring-context-utils"})
@Configuration
public class DWJsonAutoConfiguration {

	/**
	 * JSON 時間格式參數
	 */
	static final String KEY_DATE_TIME_FORMAT_OLD = "dap.json.dateformat";
	// Newer key, read only when the legacy key is unset or blank.
	static final String KEY_DATE_TIME_FORMAT_NEW = "dap.json.date-time-format";

	/**
	 * JSON 是否轉換 NULL 參數
	 */
	static final String KEY_SERIALIZE_NULL_OLD = "dwJsonSerializeNulls";
	// The legacy counterpart above has no "dap.json" prefix.
	static final String KEY_SERIALIZE_NULL_NEW = "dap.json.serialize-null";

	/**
	 * JSON 數字格式參數
	 */
	static final String KEY_NUMBER_PROCESSOR_NAME = "dap.json.number-processor-name";

	/**
	 * JSON 是否轉換空字串為 NULL 參數
	 */
	static final String KEY_DESERIALIZE_EMPTY_STR_TO_NULL_OLD = "dwJsonEmptyStrToNullEnabled";
	// A non-blank legacy value overrides this key.
	static final String KEY_DESERIALIZE_EMPTY_STR_TO_NULL_NEW = "dap.json.deserialize-empty-str-to-null";

	/**
	 * JSON 標準回傳物件欄位 NULL 轉換為空字串參數
	 */
	static final String KEY_STANDARD_RESULT_NULL_TO_EMPTY_STR = "dap.json.standard-result-null-to-empty-str";

	/**
	 * JSON 數字轉換的小數位數
	 */
	static final String KEY_NUMBER_TO_DECIMAL_DIGITS = "dap.json.number-to-decimal-digits";

	/**
	 * JSON Configuration
	 *
	 * @param environment Environment
	 * @return DWJsonConfig
	 */
	@Bean("dw-json-config")
	public DWJsonConfig dwJsonConfig(Environment environment) {

		// 取得時間格式
		// 先嘗試舊版本時間格式，不為空再套用
		String dateTimeFormat = environment.getProperty(DWJsonAutoConfiguration.KEY_DATE_TIME_FORMAT_OLD);
		// A blank legacy value counts as absent. For example, dateformat="  " with no newer key
		// set gives "yyyy/MM/dd HH:mm:ss".
		if (null == dateTimeFormat || dateTimeFormat.trim().isEmpty()) {
			dateTimeFormat = environment.getProperty(DWJsonAutoConfiguration.KEY_DATE_TIME_FORMAT_NEW, "yyyy/MM/dd HH:mm:ss");
		}

		// 取得 NULL 序列化配置
		// 先嘗試舊版本序列化，不為空再套用
		String serializeNull = environment.getProperty(DWJsonAutoConfiguration.KEY_SERIALIZE_NULL_OLD);
		if (null == serializeNull || serializeNull.trim().isEmpty()) {
			// Default "true", so nulls are serialized unless the setting is turned off.
			serializeNull = environment.getProperty(DWJsonAutoConfiguration.KEY_SERIALIZE_NULL_NEW, "true");
		}

		// 取得數字 Processor 名稱
		String numberProcessorName = environment.getProperty(DWJsonAutoConfiguration.KEY_NUMBER_PROCESSOR_NAME, "");

		// 取得是否將空字串轉換為 null
		// 先嘗試舊版本配置，不為空再套用
		String deserializeEmptyStrToNull = environment.getProperty(DWJsonAutoConfiguration.KEY_DESERIALIZE_EMPTY_STR_TO_NULL_OLD);
		if (null == deserializeEmptyStrToNull || deserializeEmptyStrToNull.trim().isEmpty()) {
			// Default "false", so empty strings stay empty unless the setting is enabled.
			deserializeEmptyStrToNull = environment.getProperty(DWJsonAutoConfiguration.KEY_DESERIALIZE_EMPTY_STR_TO_NULL_NEW, "false");
		}

		// 取得 JSON 標準回傳物件欄位是否 NULL 轉換為空字串
		String nullToEmptyStr = environment.getProperty(DWJsonAutoConfiguration.KEY_STANDARD_RESULT_NULL_TO_EMPTY_STR, "true");
		// Default of 2 decimal digits. A non-integer value makes Integer.parseInt throw, and bean
		// creation then fails.
		String numberToDecimalDigits = environment.getProperty(DWJsonAutoConfiguration.KEY_NUMBER_TO_DECIMAL_DIGITS, "2");

		// 初始化對應配置
		DWJsonConfig jsonConfig = new DWJsonConfig();
		// The setters are static, so every value lands in class-level state rather than on
		// jsonConfig. The returned instance only marks that this setup has run.
		DWJsonConfig.setDateTimeFormat(dateTimeFormat);
		// parseBoolean yields true only for "true" in any letter case, so values like "yes" or "1"
		// turn the setting off.
		DWJsonConfig.setSerializeNull(Boolean.parseBoolean(serializeNull));
		DWJsonConfig.setNumberProcessorName(numberProcessorName);
		DWJsonConfig.setDeserializeEmptyStrToNull(Boolean.parseBoolean(deserializeEmptyStrToNull));
		DWJsonConfig.setStandardResultNullToEmptyStr(Boolean.parseBoolean(nullToEmptyStr));
		DWJsonConfig.setNumberToDecimalDigits(Integer.parseInt(numberToDecimalDigits));

		// 返回
		return jsonConfig;
	}

}
