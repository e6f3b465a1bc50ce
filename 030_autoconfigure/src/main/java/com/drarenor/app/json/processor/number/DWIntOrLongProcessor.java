package com.drarenor.app.json.processor.number;

/**
 * int: 整数为 Integer 或 Long, 其余为 Double
 */
public class DWIntOrLongProcessor extends DWNumberProcessor {

	@Override
	protected Number process(String number) {
		// Decimals, exponents such as 1e3, and values beyond long all become Double.
		Number value = toIntOrLong(number);
		return value != null ? value : Double.valueOf(number);
	}
}
