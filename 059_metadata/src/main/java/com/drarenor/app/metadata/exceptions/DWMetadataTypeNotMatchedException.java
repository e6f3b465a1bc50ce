/*
 * Says a named metadata object is not of an expected type; the message embeds both values, and
 * getErrorCode returns "12001".
 */
package com.drarenor.app.metadata.exceptions;

public class DWMetadataTypeNotMatchedException extends DWMetadataException
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getErrorCode()
	{
		return "12001";
	}

	public DWMetadataTypeNotMatchedException()
	{

	}

	/**
	 * Argument order matters: name fills the first %s and type fills the second.
	 */
	public DWMetadataTypeNotMatchedException(String name, String type)
	{
		super(createMessage(name, type));
	}

	private static String createMessage(String name, String type)
	{
		StringBuilder message = new StringBuilder();

		String errorMessage = String.format("Th Metadata(%s) is not this Type(%s)!", name, type);
		message.append(errorMessage);

		return message.toString();
	}
}
