/*
 * Base runtime exception for metadata errors; every constructor except the no-arg one routes its
 * code through fixErrorCode, so a missing code becomes the category default.
 */
package com.drarenor.app.metadata.exceptions;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class DWMetadataException extends DWRuntimeException
{
	/**
	 * Not final, and read on each fixErrorCode call, so reassigning it changes later defaults.
	 */
	public static String EC_PRIMARY_CATEGORY = "12";

	public DWMetadataException()
	{

	}

	public DWMetadataException(String errorCode, String errorMessage)
	{
		super(fixErrorCode(errorCode), errorMessage);
	}

	public DWMetadataException(String errorCode, String errorMessage, Throwable cause)
	{
		super(fixErrorCode(errorCode), errorMessage, cause);
	}

	public DWMetadataException(String errorMessage)
	{
		super(fixErrorCode(null), errorMessage);
	}

	public DWMetadataException(String errorMessage, Throwable cause)
	{
		super(fixErrorCode(null), errorMessage, cause);
	}

	/**
	 * A null code becomes "12" + "000" = "12000"; any other value, even an empty one, passes
	 * through unchanged.
	 */
	static String fixErrorCode(String errorCode)
	{
		if (errorCode == null)
		{
			errorCode = EC_PRIMARY_CATEGORY + "000";
		}
		return errorCode;
	}
}
