/*
 * Carries a validation failure message; the super constructor receives default code "12000", but
 * getErrorCode returns "12006".
 */
package com.drarenor.app.metadata.exceptions;

public class DWValidationFailedException extends DWMetadataException
{

	@Override
	public String getErrorCode()
	{
		return "12006";
	}

	public DWValidationFailedException()
	{
	}

	public DWValidationFailedException(String errorMessage)
	{
		super(errorMessage);
	}
}
