/*
 * Deprecated exception reporting an attribute that already exists; the named constructor passes
 * fixErrorCode's default "12000" up to DWRuntimeException.
 */
package com.drarenor.app.metadata.exceptions;

@Deprecated
public class DWAttributeDuplicateException extends DWMetadataException
{
	public DWAttributeDuplicateException()
	{
	}

	public DWAttributeDuplicateException(String name)
	{
		super(createMessage(name));
	}

	private static String createMessage(String name)
	{
		StringBuilder message = new StringBuilder();
		String errorMessage = String.format("this attribute(%s) is already exist!", name);
		message.append(errorMessage);
		return message.toString();
	}
}
