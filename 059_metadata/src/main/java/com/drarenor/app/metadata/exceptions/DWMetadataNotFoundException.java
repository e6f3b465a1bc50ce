/*
 * Thrown by DWRdbMetadataLoader.load when dw_rdbms_tables has no row for the name; getErrorCode
 * returns "12003" whatever code was passed up.
 */
package com.drarenor.app.metadata.exceptions;

public class DWMetadataNotFoundException extends DWMetadataException {

	@Override
	public String getErrorCode() {
		return "12003";
	}

	public DWMetadataNotFoundException() {

	}

	public DWMetadataNotFoundException(String name) {
		super(createMessage(name));
	}

	private static String createMessage(String name) {
		StringBuilder message = new StringBuilder();

		String errorMessage = String.format("Can't find this Metadata(%s)!", name);
		message.append(errorMessage);

		return message.toString();
	}

}
