package com.drarenor.app.data.exceptions;

/**
 * Unchecked wrapper of a failure while a DAO statement ran; the cause is the (translated)
 * SQLException or parser error.
 */
public class ExecuteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecuteException(Throwable cause) {
		// Takes the cause's message so the translated text shows first; a null cause gives a null
		// message.
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
