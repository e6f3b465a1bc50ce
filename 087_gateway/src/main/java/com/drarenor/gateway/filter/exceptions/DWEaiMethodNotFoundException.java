/*
 * Exception carrying error code 11008 for a call whose method cannot be found by EAI service ID;
 * only the one-argument constructor sets a message.
 */
package com.drarenor.gateway.filter.exceptions;

import com.drarenor.app.container.exceptions.DWException;

public class DWEaiMethodNotFoundException extends DWException{
	private static final long serialVersionUID = 1L;

	@Override
	public String getErrorCode() {
		return "11008";
	}

	public DWEaiMethodNotFoundException() {
		super();
	}

	public DWEaiMethodNotFoundException(String eaiMethod) {
		super(createMessage(eaiMethod));
	}

	/**
	 * For ID "abc" the message reads: Method找不到:{ EAI service ID: abc, }.
	 */
	private static String createMessage(String eaiServiceId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Method找不到:{ ");
		stringBuilder.append(String.format("EAI service ID: %s,", eaiServiceId));
		stringBuilder.append(" }");
		return stringBuilder.toString();
	}

}
