package com.drarenor.app.json.processor.number;

/**
 * decimal: BigDecimal, 小数位数依 dap.json.number-to-decimal-digits 四舍五入
 */
public class DWBigDecimalProcessor extends DWNumberProcessor {

	@Override
	protected Number process(String number) {
		// With 2 digits, "3.14159" gives 3.14, while "1.5" keeps scale 1.
		return toDecimal(number);
	}
}
