package com.drarenor.app.json.processor.number;

/**
 * 预设: 与 Gson 相同, 一律为 Double
 */
public class DWDefaultNumberProcessor extends DWNumberProcessor {

	@Override
	protected Number process(String number) {
		// Integers become Double too, so 12 reads back as 12.0.
		return Double.valueOf(number);
	}
}
