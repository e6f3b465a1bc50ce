/*
 * Reports a metadata name that already exists; getErrorCode ignores the code passed to the super
 * constructor and returns "12002".
 */
package com.drarenor.app.metadata.exceptions;

public class DWMetadataDuplicateException extends DWMetadataException
{

	@Override
	public String getErrorCode()
	{
		return "12002";
	}

	public DWMetadataDuplicateException()
	{
	}

	public DWMetadataDuplicateException(String name)
	{
		super(createMessage(name));
	}

	/**
	 * A null name is rendered as "null".
	 */
	private static String createMessage(String name)
	{
		StringBuilder message = new StringBuilder();
		String errorMessage = String.format("this metadata(%s) is already exist!", name);
		message.append(errorMessage);
		return message.toString();
	}
}
