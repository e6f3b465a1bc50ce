/*
 * Thrown by DWAttributeCollection.getAttribute when no named attribute matches; getErrorCode
 * returns "12004" whatever code the constructor passed upward.
 */
package com.drarenor.app.metadata.exceptions;

public class DWAttributeNotFoundException extends DWMetadataException {

	@Override
	public String getErrorCode()
	{
		return "12004";
	}

	public DWAttributeNotFoundException() {
	}

	public DWAttributeNotFoundException(String name) {
		super(createMessage(name));
	}

	/**
	 * String.format renders a null name as "null".
	 */
	private static String createMessage(String name) {
		StringBuilder message = new StringBuilder();
		String errorMessage = String.format("Can't find this attribute(%s)!", name);
		message.append(errorMessage);
		return message.toString();
	}
}
