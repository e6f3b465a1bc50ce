package com.drarenor.app.json.processor.number;

import com.drarenor.app.json.DWJsonConfig;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * JSON 数字转换(dap.json.number-processor-name): 解析到 Object 的 JSON 数字(如服务参数的 Map)转成哪种类型.
 * 建立时即登记到 DWGsonProvider, 之后取得的 Gson 都用它.
 */
public abstract class DWNumberProcessor implements ToNumberStrategy {

	protected DWNumberProcessor() {
		// Registration happens in the constructor, so the most recently built processor is the one
		// every later Gson uses.
		DWGsonProvider.setObjectToNumberStrategy(this);
	}

	@Override
	public Number readNumber(JsonReader in) throws IOException {
		// nextString returns a number token's text unparsed, so subclasses see the exact digits.
		return this.process(in.nextString());
	}

	/**
	 * @param number JSON 数字的原文, 如 "12" 或 "3.14159"
	 */
	protected abstract Number process(String number);

	/**
	 * 整数: 在 int 范围内为 Integer, 否则为 Long; 不是整数或超出 long 时回传 null
	 */
	protected static Number toIntOrLong(String number) {
		try {
			long value = Long.parseLong(number);
			// The int cast keeps the value only inside int range, so 3000000000 stays a Long.
			return (value == (int) value) ? (Number) (int) value : (Number) value;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 小数位数超过 dap.json.number-to-decimal-digits 时四舍五入到该位数
	 */
	protected static BigDecimal toDecimal(String number) {
		BigDecimal decimal = new BigDecimal(number);
		int digits = DWJsonConfig.getNumberToDecimalDigits();
		// Only extra precision is cut: with 4 digits, "1.5" stays at scale 1 and does not become
		// 1.5000.
		return decimal.scale() > digits ? decimal.setScale(digits, RoundingMode.HALF_UP) : decimal;
	}
}
