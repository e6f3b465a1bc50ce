/*
 * Exception carrying error code 11007 for a request URL with no matching method; the path
 * constructor builds the message from the URL.
 */
package com.drarenor.gateway.filter.exceptions;

import com.drarenor.app.container.exceptions.DWException;

public class DWRestfulMethodNotFoundException extends DWException{
	private static final long serialVersionUID = 1L;

	@Override
	public String getErrorCode() {
		return "11007";
	}

	public DWRestfulMethodNotFoundException() {
		super();
	}

	public DWRestfulMethodNotFoundException(String path) {
		super(createMessage(path));
	}

	private static String createMessage(String path) {
		// A null path makes construction fail with IllegalArgumentException, not with this
		// exception.
		if(path == null){
			throw new IllegalArgumentException();
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Method找不到:{ ");
		stringBuilder.append(String.format("url: %s,", path));
		stringBuilder.append(" }");
		return stringBuilder.toString();
	}

}
