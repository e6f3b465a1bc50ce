package com.drarenor.app.validation;

import com.drarenor.app.container.exceptions.DWRuntimeException;

/**
 * A service argument broke its DWVD* constraint. ERROR_CODE is also the prefix of the message
 * templates of the validators ("{ERROR_CODE_n}").
 */
public class DWConstraintViolationException extends DWRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Changing this value also changes the keys of the validators' message templates that use it
	 * as prefix.
	 */
	public static final String ERROR_CODE = "11009";

	public DWConstraintViolationException(String message) {
		super(ERROR_CODE, message);
	}
}
