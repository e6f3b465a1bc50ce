package com.drarenor.app.json.processor.number;

/**
 * int-or-decimal: 整数为 Integer 或 Long, 其余为 BigDecimal(小数位数依 dap.json.number-to-decimal-digits)
 */
public class DWIntOrDecimalProcessor extends DWNumberProcessor {

	@Override
	protected Number process(String number) {
		// "12" gives Integer 12, but "12.0" gives BigDecimal 12.0, because parseLong rejects
		// decimals.
		Number value = toIntOrLong(number);
		return value != null ? value : toDecimal(number);
	}
}
