/*
 * Thrown by DWMetadata.getField when no field matches; the message carries the name as the caller
 * gave it, before lowercasing, and getErrorCode returns "12004".
 */
package com.drarenor.app.metadata.exceptions;

public class DWFieldNotFoundException extends DWMetadataException
{

	public DWFieldNotFoundException()
	{
	}

	public DWFieldNotFoundException(String name)
	{
		super(createMessage(name));
	}

	@Override
	public String getErrorCode()
	{
		return "12004";
	}

	private static String createMessage(String name)
	{
		StringBuilder message = new StringBuilder();
		String errorMessage = String.format("Can't find this field(%s) in Metadata!", name);
		message.append(errorMessage);
		return message.toString();
	}
}
