/*
 * Creates the "dw-json-number-processor" bean only when the number-processor-name property is
 * non-blank, as gated by DWGsonNumberProcessorEnableCondition. It reads the name that
 * DWJsonAutoConfiguration stored in DWJsonConfig's static state, maps the alias to a processor
 * class and instantiates that class through its no-argument constructor. The injected
 * "dw-json-config" parameter is not used directly. Requiring it makes Spring build the config bean
 * first, so the static getter already holds the configured name.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.condition.DWGsonNumberProcessorEnableCondition;
import com.drarenor.app.json.DWJsonConfig;
import com.drarenor.app.json.processor.number.DWBigDecimalProcessor;
import com.drarenor.app.json.processor.number.DWDefaultNumberProcessor;
import com.drarenor.app.json.processor.number.DWDoubleProcessor;
import com.drarenor.app.json.processor.number.DWIntOrDecimalProcessor;
import com.drarenor.app.json.processor.number.DWIntOrLongProcessor;
import com.drarenor.app.json.processor.number.DWNumberProcessor;
import com.drarenor.app.json.processor.number.DWStringProcessor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 若配置 dap.json.number-processor-name 時，載入對應的 DWNumberProcessor 實作
 *
 */
@DependsOn({"jsonRequestContextProvider","dw-spring-context-utils"})
@Configuration
@AutoConfigureAfter(DWJsonAutoConfiguration.class)
public class DWGsonNumberProcessorAutoConfiguration {

	/**
	 * 若配置 dap.json.number-processor-name 時，初始化設定
	 * @return DWNumberProcessor
	 * @throws Exception
	 */
	@Bean("dw-json-number-processor")
	@Conditional(DWGsonNumberProcessorEnableCondition.class)
	public DWNumberProcessor dwNumberProcessor(@Qualifier("dw-json-config") DWJsonConfig jsonConfig) throws Exception {

		// 取得 Processor Name
		String numberProcessorAlias = DWJsonConfig.getNumberProcessorName();

		// 取得對應的 NumberProcessor
		Class<?> clazz = this.getNumberProcessorClass(numberProcessorAlias);

		// 實例化
		return (DWNumberProcessor) clazz.newInstance();
	}

	/**
	 * 根據 alias 取出對應的 Class
	 * @param alias String
	 * @return Class
	 */
	private Class<?> getNumberProcessorClass(String alias) {
		// 取出對應的 class
		switch (alias.trim().toLowerCase()) {
			// The alias reaching this switch has already been trimmed and lower-cased, so " INT "
			// matches here. Any unrecognised alias, such as "long", falls through to
			// DWDefaultNumberProcessor instead of failing.
			case "int":
				return DWIntOrLongProcessor.class;
			case "string":
				return DWStringProcessor.class;
			case "double":
				return DWDoubleProcessor.class;
			case "decimal":
				return DWBigDecimalProcessor.class;
			case "int-or-decimal":
				return DWIntOrDecimalProcessor.class;
			default:
				return DWDefaultNumberProcessor.class;
		}
	}

}
