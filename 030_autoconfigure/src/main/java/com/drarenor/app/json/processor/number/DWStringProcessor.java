/*
 * Parsing is deferred: the wrapper converts its text only when one of its numeric accessors is
 * called.
 */
package com.drarenor.app.json.processor.number;

import com.google.gson.internal.LazilyParsedNumber;

/**
 * string: 保留数字原文(toString 与序列化都为原文, 如 "1.50")
 */
public class DWStringProcessor extends DWNumberProcessor {

	@Override
	protected Number process(String number) {
		return new LazilyParsedNumber(number);
	}
}
